/*
 * Callbacks through which the library drives the pinpad display: free messages, typed
 * notifications, PIN capture progress, option menus and command completion. TipoNotificacao maps
 * each notification to a fixed integer code and back.
 */
package br.com.talrezo.pgweblib.entidades;

import java.util.List;

public interface PinpadListener {

    @Deprecated
    void onDisplay(String message);

    void mensagemNotificacao(String mensagem, TipoNotificacao tipo);

    void notificacaoCapturaPin(String descricao, int qtdDigitosPIN);

    int menu(String title, List<String> options, int timeout);

    void onCommandFinished(int result);

    enum TipoNotificacao {
        DSP_LIVRE(0),
        DSP_2X16(1),
        DSP_PROCESSANDO(2),
        DSP_INSIRA_PASSE_CARTAO(3),
        DSP_APROXIME_INSIRA_PASSE_CARTAO(4),
        DSP_SELECIONE(5),
        DSP_SELECIONADO(6),
        DSP_APP_INVALIDA(7),
        DSP_SENHA_INVALIDA(8),
        DSP_SENHA_ULTIMA_TENTATIVA(9),
        DSP_SENHA_BLOQUEADA(10),
        DSP_SENHA_VERIFICADA(11),
        DSP_CARTAO_BLOQUEADO(12),
        DSP_RETIRE_CARTAO(13),
        DSP_ATUALIZANDO_TABELAS(14),
        DSP_REAPRESENTE_CARTAO(15),
        /**
         * The PIN start and end codes jump to 100 and 101, so codes 16 through 99 match no
         * constant.
         */
        DSP_INICIA_PIN(100),
        DSP_ENCERRA_PIN(101);

        private int codigoNotificacao;

        TipoNotificacao(int codigoNotificacao) {
            this.codigoNotificacao = codigoNotificacao;
        }

        /**
         * Scans values in order. An unmatched code such as 50 falls back to DSP_LIVRE, so an
         * unknown code and code 0 give the same constant.
         */
        public static TipoNotificacao getTipoNotificacaoPeloCodigo(int codigo) {
            for (TipoNotificacao e : TipoNotificacao.values()) {
                if (e.codigoNotificacao == codigo) {
                    return e;
                }
            }

            return DSP_LIVRE;
        }

        public int getCodigoNotificacao() {
            return codigoNotificacao;
        }
    }
}
