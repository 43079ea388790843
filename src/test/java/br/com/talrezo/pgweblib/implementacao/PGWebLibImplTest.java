/*
 * Drives PGWebLibImpl, PGWPinpadImpl and PGWStatusImpl the way a POS app does. A loopback echo
 * server acts as the pinpad, and local HTTP servers take telemetry, log export and certificate
 * requests. Every test gets a fresh application, a fresh pinpad configuration and a new library.
 * One AppListeners serves as every listener and records callbacks as named events that the tests
 * read in order. The server address comes from the pgweblib.server system property, which tearDown
 * clears so that one test's server never reaches the next.
 */
package br.com.talrezo.pgweblib.implementacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import br.com.talrezo.pgweblib.entidades.ConfirmationParams;
import br.com.talrezo.pgweblib.entidades.GraphicReceipts;
import br.com.talrezo.pgweblib.entidades.Operation;
import br.com.talrezo.posplug.logs.Logs;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import testsupport.AppListeners;
import testsupport.Servers;

/** The jobs a POS app runs through PGWebLib, PGWPinpad and PGWStatus, with the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PGWebLibImplTest {

    Context context;
    ServerSocket pinpad;
    /**
     * Shared by all listener roles; its fields moreData, answer and lib change how it replies.
     */
    AppListeners app = new AppListeners();
    PGWebLibImpl lib;
    PGWPinpadImpl pinpadConfig;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Each test has a new application; the process-wide device would keep the last one's.
        br.com.talrezo.posplug.serial.Serial.device = null;
        // Opens an echo server on a free loopback port; tearDown closes it.
        pinpad = Servers.echo();
        pinpadConfig = new PGWPinpadImpl(context);
        // Mode 4 with the echo server's address and port is the setting every test starts from,
        // unless it calls configure again.
        configure("4", "127.0.0.1", String.valueOf(pinpad.getLocalPort()));
        lib = new PGWebLibImpl(context);
    }

    @After
    public void tearDown() throws Exception {
        pinpad.close();
        System.clearProperty("pgweblib.server");
    }

    /**
     * Keys 0, 3 and 4 hold mode, address and port, and a null address or port is stored as given.
     * Unknown modes and an empty map throw IllegalArgumentException, as
     * pinpadConfigurationModesAndErrors shows.
     */
    void configure(String mode, String address, String port) {
        Map<Integer, String> cfg = new HashMap<>();
        cfg.put(0, mode);
        cfg.put(3, address);
        cfg.put(4, port);
        pinpadConfig.configurePinPad(cfg);
    }

    void init() {
        // The same recorder is used for all five listeners, with false and an empty string passed
        // through.
        lib.init(app, app, app, app, app, false, "");
    }

    /**
     * Requires both setup calls to return 0, then returns the "finished" event, whose text carries
     * the final status, e.g. "finished 0" or "finished -1".
     */
    String transaction(byte op, Map<Short, String> params) throws InterruptedException {
        assertEquals(0, lib.newTransaction(op));
        assertEquals(0, lib.addParameters(params));
        lib.executeTransaction();
        return app.await("finished");
    }

    @Test
    public void transactionReachesListenersAndSavesConfirmation() throws Exception {
        init();
        assertEquals(0, lib.newTransaction((byte) 0x21));
        Map<Short, String> params = new HashMap<>();
        params.put((short) 28, "São João");
        params.put((short) 3, "");
        assertEquals(0, lib.addParameters(params));
        // The operation flag is already true after addParameters, before executeTransaction.
        assertTrue(lib.getCurrentOperation());
        lib.executeTransaction();

        // Callback order: the engine message, a data request for id 3, the pinpad command, its
        // display, the command's end with 0, then the transaction end.
        assertEquals("message OPERACAO 21", app.await("message"));
        assertEquals("moreData 3", app.await("moreData"));
        assertEquals("pinpadCmd TRANSACAO 21", app.await("pinpadCmd"));
        assertEquals("display TRANSACAO 21", app.await("display"));
        assertEquals("command 0", app.await("command"));
        assertEquals("finished 0", app.await("finished"));
        // Accents in the value are dropped, so "São João" becomes "Sao Joao". Id 3 holds the
        // listener's typed answer.
        assertEquals("Sao Joao", lib.getResult((short) 28));
        assertEquals("typed", lib.getResult((short) 3));
        SharedPreferences saved = context.getSharedPreferences("ConfirmationData", Context.MODE_PRIVATE);
        // The confirmation is saved with the request number from result 50 and status 0x121 for
        // operation 0x21.
        assertEquals(lib.getResult((short) 50), saved.getString("PWINFO_REQNUM", null));
        assertEquals(0x121, saved.getInt("status", 0));
        assertEquals(GraphicReceipts.Receipts.MERCHANT_AND_CARDHOLDER, lib.getGraphicReceipts().getReceipts());
        // The operation flag reads false only a moment after the finished callback, hence the 300
        // ms wait.
        Thread.sleep(300);
        assertFalse(lib.getCurrentOperation());

        // Confirming with the saved status and number empties the store.
        lib.confirmation(new ConfirmationParams(0x121, lib.getResult((short) 50)));
        assertTrue(saved.getAll().isEmpty());
    }

    @Test
    public void refusedDataEndsTransactionAndKeyTestIsRefusedAsTransaction() throws Exception {
        init();
        // The listener now refuses data requests, so the transaction ends with -1.
        app.moreData = false;
        assertEquals("finished -1", transaction((byte) 0x21, Collections.singletonMap((short) 3, "")));
        // Operation byte 0xF0 is refused by newTransaction with an exception rather than a status.
        assertThrows(IllegalArgumentException.class, () -> lib.newTransaction((byte) 0xF0));
    }

    @Test
    public void savedConfirmationIsHandedToTheNextInitOnce() throws Exception {
        init();
        transaction((byte) 0x21, new HashMap<>());
        SharedPreferences saved = context.getSharedPreferences("ConfirmationData", Context.MODE_PRIVATE);
        assertFalse(saved.getAll().isEmpty());
        // A second library's init finds the unconfirmed transaction and consumes it, leaving the
        // store empty, so the saved data is handed over only once.
        new PGWebLibImpl(context).init(app, app, null, null, null, false, "");
        assertTrue(saved.getAll().isEmpty());
    }

    @Test
    public void paymentTypeOneWritesPdcAnd254WithoutConditionCodeClearsIt() throws Exception {
        init();
        Map<Short, String> params = new HashMap<>();
        // With id 2 set to "1", the value of id 17 is stored under "pdc" in "InfoPdc".
        params.put((short) 2, "1");
        params.put((short) 17, "PDC77");
        transaction((byte) 0x21, params);
        SharedPreferences pdc = context.getSharedPreferences("InfoPdc", Context.MODE_PRIVATE);
        assertEquals("PDC77", pdc.getString("pdc", null));

        init();
        // A later run with id 2 set to "254" and no id 17 removes the stored value.
        transaction((byte) 0x21, Collections.singletonMap((short) 2, "254"));
        assertNull(pdc.getString("pdc", null));
    }

    @Test
    public void engineInfoComesFromTheValueTable() throws Exception {
        System.setProperty("pgweblib.server", "https://127.0.0.1:8443");
        init();
        Map<Short, String> params = new HashMap<>();
        params.put((short) 24, "3");
        params.put((short) 28, "Loja");
        // Pairs of code and text are separated by semicolons, so this value gives two Operation
        // objects.
        params.put((short) 32520, "1:Venda;2:Cancelamento");
        params.put((short) 32521, "Credito");
        // Values go in without newTransaction and are read back through the info getters.
        assertEquals(0, lib.addParameters(params));
        assertEquals("3", lib.getPaymentInfo().installments);
        assertEquals("Loja", lib.getMerchantInfo().namePdc);
        Operation[] ops = lib.getOperations((byte) 4);
        assertEquals(2, ops.length);
        assertEquals("Cancelamento", ops[1].texto);
        assertEquals("Credito", lib.getTransactionOperations()[0].productName);
        assertEquals("127.0.0.1:8443", lib.getUpdateServerInfo().queryIPPorta);
    }

    @Test
    public void telemetryPostsConfigValuesToTheServer() throws Exception {
        List<String> posted = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = Servers.trustedHttps(context, "/api/v1/telemetry", posted);
        try {
            init();
            // With no server property set, telemetry returns -1.
            assertEquals(-1, lib.telemetry());
            // The server's certificate names 127.0.0.1 only, so it is refused under another name.
            System.setProperty("pgweblib.server", Servers.url(server).replace("127.0.0.1", "localhost"));
            assertEquals(-1, lib.telemetry());
            System.setProperty("pgweblib.server", Servers.url(server));
            assertEquals(0, lib.telemetry());
            // The posted JSON carries the config adapter's values: telemetry code 1 answers 11,
            // and device info code 1 answers "SN123".
            assertTrue(posted.get(0), posted.get(0).contains("\"ended_sell_qtd\":\"11\""));
            assertTrue(posted.get(0), posted.get(0).contains("\"pdc\":\"SN123\""));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void autoInstallDownloadsAndVerifiesCertificates() throws Exception {
        byte[] list = "certificados".getBytes();
        Map<String, byte[]> files = new HashMap<>();
        files.put("/certlist.txt", list);
        // The signature is made with a new key, whose public key is written into the files
        // directory for the check.
        files.put("/assinaturalist.sig", Servers.signWithNewKey(context.getFilesDir(), list));
        HttpServer server = Servers.http(null, files, new ArrayList<>());
        try {
            System.setProperty("pgweblib.server", Servers.url(server));
            init();
            lib.configPwCliCapAutoInstall(true);
            lib.initAutoInstall(app);
            app.lib = lib;
            // Before any install has run, the status is nonzero.
            assertTrue(lib.getStatusAutoInstall() != 0);
            // The pre-install step reports Wi-Fi through the listener, then runs an APN check.
            assertEquals(0, lib.executePreAutoInstall());
            assertEquals("wifi true installing true", app.await("wifi"));
            app.await("apnCheck");
            // Installing asks the listener for typed text, then fetches and checks the list and
            // leaves CERTIFICADO.crt. Afterwards the status reads 0 and the install flag reads
            // false.
            assertEquals(0, lib.executeAutoInstall());
            assertEquals("installMessage INSTALANDO typed installing true", app.await("installMessage"));
            assertEquals("installFinished 0", app.await("installFinished"));
            assertTrue(new File(context.getFilesDir(), "CERTIFICADO.crt").exists());
            assertEquals(0, lib.getStatusAutoInstall());
            assertFalse(lib.getCurrentAutoInstallOperation());
            // The main menu returns 10 and runs SIM and printer checks through the listener.
            assertEquals(10, lib.executeMenuMainAutoInstall());
            assertEquals("sim iccid", app.await("sim"));
            app.await("printer");
            // With the listener's typed answer changed, a further install returns nonzero.
            app.answer = "";
            assertTrue(lib.executeAutoInstall() != 0);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void keyTestRunsOverTheEmbeddedPinpad() throws Exception {
        // Mode 3 takes no address or port, so the key test runs without the echo server.
        configure("3", null, null);
        init();
        lib.testKey(app);
        assertEquals("keyTest 0 chaves=27;resposta=TESTE CHAVES 27", app.await("keyTest"));
    }

    @Test
    public void cardWatchingReportsATypedCardUntilRemoved() throws Exception {
        configure("3", null, null);
        init();
        // Calling it twice in a row is allowed, and the watcher still reports the typed card.
        lib.restartCheckEvents();
        lib.restartCheckEvents();
        // The sleeps give the watcher time to start and, after removeCheckEvents, to stop.
        Thread.sleep(300);
        pinpadConfig.typeCardNumber();
        pinpadConfig.setCardNumber("4111111111111111");
        assertEquals("card", app.await("card"));
        // After removal, the same typed card yields no card event.
        lib.removeCheckEvents();
        Thread.sleep(300);
        pinpadConfig.typeCardNumber();
        pinpadConfig.setCardNumber("4111111111111111");
        Thread.sleep(300);
        assertFalse(app.events.contains("card"));
    }

    @Test
    public void embeddedAfterTcpInTheSameProcessRunsATransaction() throws Exception {
        init();
        // Switching to mode 3 after init, in the same process, still lets the next transaction
        // finish with 0.
        configure("3", null, null);
        assertEquals("finished 0", transaction((byte) 0x21, new HashMap<>()));
    }

    @Test
    public void removeCardAndDisplayExchangeWithThePinpad() throws Exception {
        init();
        assertEquals(0, lib.removeCard());
        assertEquals("display RETIRE O CARTAO", app.await("display"));
        AppListeners other = new AppListeners();
        // A listener passed to display receives that command's events instead of the one given to
        // init.
        pinpadConfig.display("OLA", other);
        assertEquals("display OLA", other.await("display"));
        assertEquals("command 0", other.await("command"));
        // With the echo server closed, abort and cancelTyping must still return without throwing;
        // the second close in tearDown does nothing on an already closed socket.
        pinpad.close();
        pinpadConfig.abort();
        pinpadConfig.cancelTyping();
    }

    @Test
    public void alarmsRunIdleProcessingAndLogExport() throws Exception {
        List<String> posted = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = Servers.trustedHttps(context, "/api/v1/logger", posted);
        try {
            System.setProperty("pgweblib.server", Servers.url(server));
            init();
            Map<Short, String> params = new HashMap<>();
            // Id 32594 is set for the transaction and reads null after the successful export
            // below.
            params.put((short) 32594, "1");
            params.put((short) 2, "1");
            params.put((short) 17, "PDC9");
            transaction((byte) 0x21, params);
            Logs.PP_Log("linha de teste");
            // This is the pinpad log file for today's name. Export removes it only after a
            // successful post.
            File ppLog = context.getFileStreamPath(Logs.montaNomeArquivo(null, "ppsers_%s"));
            // The localhost name makes the export fail: the finished event still arrives, but the
            // log file stays.
            System.setProperty("pgweblib.server", Servers.url(server).replace("127.0.0.1", "localhost"));
            new AlarmReceiver().onReceive(context, new Intent().putExtra("isExportLog", true));
            app.await("finished");
            assertTrue(ppLog.exists());
            System.setProperty("pgweblib.server", Servers.url(server));
            // With the right address, the post contains the logged line and the file is deleted.
            new AlarmReceiver().onReceive(context, new Intent().putExtra("isExportLog", true));
            assertEquals("finished 0", app.await("finished"));
            assertTrue(posted.toString(), posted.toString().contains("linha de teste"));
            assertFalse(ppLog.exists());
            assertNull(lib.getResult((short) 32594));

            // An alarm without isExportLog runs the idle processing. The loop polls for up to 5
            // seconds, 100 × 50 ms, until result 32516 appears.
            new AlarmReceiver().onReceive(context, new Intent());
            for (int i = 0; i < 100 && lib.getResult((short) 32516) == null; i++) {
                Thread.sleep(50);
            }
            assertNotNull(lib.getResult((short) 32516));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pinpadConfigurationModesAndErrors() {
        // Mode 1 takes an address and mode 2 none, while mode 0 leaves no pin type at all.
        configure("1", "00:11:22:33:44:55", null);
        assertEquals(br.com.talrezo.posplug.serial.SerialTypes.BLUETOOTH,
                new br.com.talrezo.posplug.serial.ConfigSerial(context).getPinType());
        configure("2", null, null);
        assertEquals(br.com.talrezo.posplug.serial.SerialTypes.USB,
                new br.com.talrezo.posplug.serial.ConfigSerial(context).getPinType());
        configure("0", null, null);
        assertNull(new br.com.talrezo.posplug.serial.ConfigSerial(context).getPinType());
        assertThrows(IllegalArgumentException.class, () -> configure("7", null, null));
        assertThrows(IllegalArgumentException.class, () -> pinpadConfig.configurePinPad(new HashMap<>()));
    }

    @Test
    public void sendT5WritesTheRequestNumberToTheCommsLog() throws Exception {
        init();
        transaction((byte) 0x21, new HashMap<>());
        // Writes the request number from the last transaction into today's comms log.
        new PGWStatusImpl().sendT5();
        assertTrue(Logs.leArquivoLog(new Date(), "comms_%s").contains("T5 requisicao " + lib.getResult((short) 50)));
    }
}
