/*
 * Checks how InterfaceUsuario reshapes embedded pinpad prompts before passing them to the app, and
 * how Versao picks a client type from the device's manufacturer and model. prompts builds a
 * library, initialises the native access, sets parameter 108 to a language code and attaches the
 * recorder to the shared interface. clientType sets the Build fields through Robolectric and
 * reruns the version setup, which also records its result in "InfoDispositivo".
 */
package br.com.talrezo.pgweblib.implementacao;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.talrezo.bibliotecapinpad.definicoes.Menu;
import br.com.talrezo.bibliotecapinpad.definicoes.NotificacaoCapturaPin;
import br.com.talrezo.bibliotecapinpad.definicoes.TipoNotificacao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

import testsupport.AppListeners;

/** Embedded pinpad prompts as the pinpad library calls them, and the client type by device. */
@RunWith(RobolectricTestRunner.class)
public class PinpadPromptsAndClientTypeTest {

    Context context = RuntimeEnvironment.getApplication();
    AppListeners app = new AppListeners();

    InterfaceUsuario prompts(String language) {
        new PGWebLibImpl(context);
        PGWebNativeAccess.init();
        PGWebNativeAccess.addParam((short) 108, language);
        // The interface is a single shared instance, so each call to prompts rewires the same
        // object to the recorder.
        InterfaceUsuario ui = InterfaceUsuario.getInstance();
        ui.setPinpadUserInterface(app);
        return ui;
    }

    @Test
    public void messagesAreTranslatedByLanguage() throws Exception {
        InterfaceUsuario ui = prompts("1");
        ui.mensagemNotificacao("PROCESSANDO", TipoNotificacao.DSP_PROCESSANDO);
        // With language "1", the texts come out in English.
        assertEquals("notice DSP_PROCESSANDO PROCESSING...", app.await("notice"));
        ui.mensagemNotificacao("2", TipoNotificacao.DSP_SENHA_INVALIDA);
        // For the invalid PIN notice, the message carries the remaining count, 2, which is placed
        // into the English text.
        assertEquals("notice DSP_SENHA_INVALIDA INVALID PIN\n(2 REMAINING ATTEMPTS)", app.await("notice"));
        // Type 0 is reported as DSP_LIVRE, and the known Portuguese text is replaced by its
        // translation. Text under DSP_INICIA_PIN passes unchanged.
        ui.mensagemNotificacao("OPERACAO CANCELADA", 0);
        assertEquals("notice DSP_LIVRE TRANSACTION CANCELED", app.await("notice"));
        ui.mensagemNotificacao("MODO INVALIDO\nUSE CHIP", 0);
        assertEquals("notice DSP_LIVRE INVALID MODE\nINSERT CHIP", app.await("notice"));
        ui.mensagemNotificacao("x", TipoNotificacao.DSP_INICIA_PIN);
        assertEquals("notice DSP_INICIA_PIN x", app.await("notice"));
        ui.notificacaoCapturaPin(new NotificacaoCapturaPin("VALOR: 10,00 SENHA:", 4));
        // The amount gets the currency prefix, the labels are translated, and the digit count 4
        // follows.
        assertEquals("pin VALUE: R$ 10,00 PIN: 4", app.await("pin"));
        int[] chosen = {-1};
        ui.menu(new Menu("ESCOLHA", Arrays.asList("CREDITO", "DEBITO"), 30, opcao -> chosen[0] = opcao));
        // The menu title is replaced, and the recorder's choice, 1, reaches the Menu callback.
        assertEquals("menu SELECT: [CREDITO, DEBITO]", app.await("menu"));
        assertEquals(1, chosen[0]);

        ui = prompts("255");
        ui.mensagemNotificacao("PROCESSANDO", TipoNotificacao.DSP_PROCESSANDO);
        // With "255", the same notice stays in Portuguese, and the PIN text keeps its labels with
        // only the currency prefix added.
        assertEquals("notice DSP_PROCESSANDO PROCESSANDO", app.await("notice"));
        ui.notificacaoCapturaPin(new NotificacaoCapturaPin("VALOR: 10,00", 0));
        assertEquals("pin VALOR: R$ 10,00 0", app.await("pin"));
    }

    int clientType(String manufacturer, String model) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        // Deletes that preferences file before each setup, so every manufacturer and model pair
        // starts from the same state.
        new java.io.File(context.getFilesDir(), "shared_prefs/.xml").delete();
        Versao.setupAppVersion(context, false);
        return Versao.getCliType();
    }

    @Test
    public void clientTypeFollowsManufacturerModelAndPackage() {
        new PGWebLibImpl(context);
        assertEquals(38, clientType("Gertec", "GPOS720"));
        assertEquals("GPOS720", Versao.getCliTypeString());
        SharedPreferences info = context.getSharedPreferences("InfoDispositivo", Context.MODE_PRIVATE);
        // The result is stored, with a device string made of the lowercased manufacturer followed
        // by the manufacturer as given.
        assertEquals(38, info.getInt("cliType", -1));
        assertEquals("gertec Gertec", info.getString("device", null));
        assertEquals(41, clientType("SUNMI", "P3 Mix"));
        assertEquals(21, clientType("SUNMI", "V2"));
        assertEquals(48, clientType("Verifone", "X990"));
        // An unmatched manufacturer falls back to 21, the same value returned for one known model.
        assertEquals(21, clientType("Acme", "Phone"));
    }
}
