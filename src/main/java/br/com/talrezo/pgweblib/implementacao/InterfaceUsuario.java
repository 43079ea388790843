/*
 * Adapts the pinpad library's user-interface callbacks to the application's PinpadListener, held
 * by one shared instance. Before forwarding, it maps notification types between the two enums. It
 * also rewrites pinpad text into the language read from native PGWeb result 108, taking
 * replacement strings from Messages indexed by that language number. Language 0, and the values 2
 * and 255 that are folded into 0, pass text through unchanged. Calls that arrive while no listener
 * is set are only logged, and a menu then gets no selection reported back.
 */
package br.com.talrezo.pgweblib.implementacao;

import android.util.Log;

import br.com.talrezo.bibliotecapinpad.InterfaceUsuarioPinpad;
import br.com.talrezo.bibliotecapinpad.definicoes.LedsContactless;
import br.com.talrezo.bibliotecapinpad.definicoes.Menu;
import br.com.talrezo.bibliotecapinpad.definicoes.NotificacaoCapturaPin;
import br.com.talrezo.bibliotecapinpad.definicoes.TipoNotificacao;
import br.com.talrezo.pgweblib.entidades.PinpadListener;

import java.util.List;

public class InterfaceUsuario implements InterfaceUsuarioPinpad {

    public PinpadListener listener;
    /**
     * Created lazily by getInstance and reused afterwards, so a listener set once serves every
     * later callback.
     */
    public static InterfaceUsuario instance = null;

    private InterfaceUsuario() {
    }

    public static InterfaceUsuario getInstance() {
        if (instance == null) {
            instance = new InterfaceUsuario();
        }
        Log.d("InterfaceUsuario", "<<<<<<<<<< getInstance >>>>>>>>>>");
        return instance;
    }

    /**
     * Maps a numeric code to the enum constant with that ordinal; codes outside the enum fall back
     * to DSP_LIVRE.
     */
    private TipoNotificacao tipoNotificacaoPPPeloInt(int codigo) {
        for (TipoNotificacao item : TipoNotificacao.values()) {
            if (item.ordinal() == codigo) {
                return item;
            }
        }
        return TipoNotificacao.DSP_LIVRE;
    }

    /**
     * The PIN start and end types are matched by name. Every other type is passed by ordinal, so
     * for those the two enums must keep the same order.
     */
    private PinpadListener.TipoNotificacao traduzTipoNotificacao(TipoNotificacao inItem) {
        switch (inItem) {
            case DSP_INICIA_PIN:
                return PinpadListener.TipoNotificacao.DSP_INICIA_PIN;
            case DSP_ENCERRA_PIN:
                return PinpadListener.TipoNotificacao.DSP_ENCERRA_PIN;
            default:
                return PinpadListener.TipoNotificacao.getTipoNotificacaoPeloCodigo(inItem.ordinal());
        }
    }

    /**
     * Only a non-zero language triggers rewriting; types without a case of their own are matched
     * on the message text instead.
     */
    private String traduzMensagem(String inMensagem, TipoNotificacao inItem) {
        String result = inMensagem;
        int pwLanguage = getPwLanguage();

        if (pwLanguage == 2 || pwLanguage == 255) {
            pwLanguage = 0;
        }
        if (pwLanguage != 0) {
            switch (inItem) {
                case DSP_PROCESSANDO:
                    result = Messages.processingMessages[pwLanguage];
                    break;
                case DSP_INSIRA_PASSE_CARTAO:
                    result = Messages.insertOrSwipeCardPrompts[pwLanguage];
                    break;
                case DSP_APROXIME_INSIRA_PASSE_CARTAO:
                    result = Messages.approachInsertOrSwipePrompts[pwLanguage];
                    break;
                case DSP_SELECIONE:
                    result = Messages.selectPrompts[pwLanguage];
                    break;
                case DSP_SELECIONADO:
                    result = Messages.selectedPrompts[pwLanguage];
                    break;
                case DSP_APP_INVALIDA:
                    result = Messages.applicationInvalidMessages[pwLanguage];
                    break;
                case DSP_SENHA_ULTIMA_TENTATIVA:
                    result = Messages.nextErrorBlocksPinWarnings[pwLanguage];
                    break;
                case DSP_SENHA_BLOQUEADA:
                    result = Messages.pinBlockedMessages[pwLanguage];
                    break;
                case DSP_SENHA_INVALIDA:
                    // For this type the incoming text carries the remaining try count, which is
                    // formatted into the translated message; non-numeric text keeps the original
                    // message.
                    try {
                        int proximo = Integer.parseInt(inMensagem);
                        result = String.format(Messages.remainingPinAttemptsMessages[pwLanguage], proximo);
                    } catch (Exception e) {
                        Log.d("InterfaceUsuario", "<<<<<<<<<< ERRO OBTER PIN_TRY_COUNTER >>>>>>>>>>");
                    }
                    break;
                case DSP_CARTAO_BLOQUEADO:
                    result = Messages.cardBlockedMessages[pwLanguage];
                    break;
                case DSP_RETIRE_CARTAO:
                    result = Messages.removeCardPrompts[pwLanguage];
                    break;
                case DSP_ATUALIZANDO_TABELAS:
                    result = Messages.updatingParametersMessages[pwLanguage];
                    break;
                default:
                    // The checks run one after another on the current result, so once a phrase is
                    // replaced, later checks see the translated text.
                    if (result.contains("CARTAO INVALIDADO") && result.contains("USE CHIP/TARJA")) {
                        result = Messages.cardInvalidatedMessages[pwLanguage];
                    }
                    if (result.contains("CARTAO INVALIDO") && result.contains("USE CHIP/TARJA")) {
                        result = Messages.invalidCardMessages[pwLanguage];

                    } else if (result.contains("MODO INVALIDO") && result.contains("USE CHIP")) {
                        result = Messages.invalidModeInsertChipMessages[pwLanguage];
                    }
                    if (result.contains("MODO INVALIDO") && result.contains("PASSE O CARTAO")) {
                        result = Messages.invalidModeSwipeCardMessages[pwLanguage];
                    }
                    if ("OPERACAO CANCELADA".equals(result)) {
                        result = Messages.operationCanceledMessages[pwLanguage];
                    }
                    if ("SOLICITE A SENHA".equals(result)) {
                        result = Messages.requestPinMessages[pwLanguage];
                    }
            }
        }
        return result;
    }

    private int getPwLanguage() {
        // A missing or non-numeric value returns 0, so text stays untranslated.
        String inMensagem = PGWebNativeAccess.getResult((short) 108);
        int result = 0;
        try {
            result = Integer.parseInt(inMensagem);
        } catch (Exception e) {
            Log.d("InterfaceUsuario", "<<<<<<<<<< ERRO AO OBTER PWINFO_LANGUAGE >>>>>>>>>>");
            return result;
        }
        if (result == 255 || result == 2) {
            result = 0;
        }
        return result;
    }

    public void setPinpadUserInterface(PinpadListener listener) {
        this.listener = listener;
    }

    @Override
    public void mensagemNotificacao(String mensagem, TipoNotificacao tipoNotificacao) {
        Log.d("InterfaceUsuario", "<<<<<<<<<< mensagemNotificacao >>>>>>>>>>");
        mensagem = traduzMensagem(mensagem, tipoNotificacao);
        if (listener != null) {
            listener.mensagemNotificacao(mensagem, traduzTipoNotificacao(tipoNotificacao));
        } else {
            Log.d("InterfaceUsuario", "mensagemNotificacao com listener nulo");
        }
    }

    /**
     * Lets callers pass the type as its ordinal; unknown values are reported as DSP_LIVRE.
     */
    public void mensagemNotificacao(String mensagem, int tipoNotificacao) {
        mensagemNotificacao(mensagem, tipoNotificacaoPPPeloInt(tipoNotificacao));
    }

    @Override
    public void notificacaoCapturaPin(NotificacaoCapturaPin notificacao) {
        Log.d("InterfaceUsuario", "<<<<<<<<<< notificacaoCapturaPin >>>>>>>>>>");
        String cabecalho = notificacao.obtemMensagemCapturaPin();
        // Adds the currency sign when the amount label lacks it, e.g. "VALOR: 10,00" becomes
        // "VALOR: R$ 10,00".
        if (cabecalho.contains("VALOR:") && !cabecalho.contains("R$")) {
            cabecalho = cabecalho.replace("VALOR:", "VALOR: R$");
        }
        int pwLanguage = getPwLanguage();
        // Only languages 1 and 3 get translated labels here; any other language keeps the pinpad's
        // words.
        if (pwLanguage == 1 || pwLanguage == 3) {
            if (cabecalho.contains("VALOR")) {
                cabecalho = cabecalho.replace("VALOR", Messages.valueLabels[pwLanguage]);
            }
            if (cabecalho.contains("SENHA")) {
                cabecalho = cabecalho.replace("SENHA", Messages.pinLabels[pwLanguage]);
            }
        }
        int qtdDigitosPin = notificacao.obtemQuantidadeDigitosPin();
        if (listener != null) {
            listener.notificacaoCapturaPin(cabecalho, qtdDigitosPin);
        } else {
            Log.d("InterfaceUsuario", "notificacaoCapturaPin com listener nulo");
        }
    }

    @Override
    public void menu(Menu pinpadMenu) {
        Log.d("InterfaceUsuario", "<<<<<<<<<< menu >>>>>>>>>>");
        String title = pinpadMenu.obtemTituloMenu();
        int pwLanguage = getPwLanguage();
        // As with PIN capture, only languages 1 and 3 replace the title, and they use the select
        // prompt.
        if (pwLanguage == 1 || pwLanguage == 3) {
            title = Messages.selectPrompts[pwLanguage];
        }
        List<String> opcoes = pinpadMenu.obtemOpcoesMenu();
        int timeout = pinpadMenu.obtemTimeout();
        if (listener != null) {
            // The listener returns the chosen option, which is passed straight to the menu's
            // callback; with no listener the callback is never called.
            int opcaoSelecionada = listener.menu(title, opcoes, timeout);
            pinpadMenu.obtemMenuCallback().informaOpcaoSelecionada(opcaoSelecionada);
        } else {
            Log.d("InterfaceUsuario", "menu com listener nulo");
        }
    }

    @Override
    public void ledsProcessamentoContactless(LedsContactless ledsContactless) {

    }
}
