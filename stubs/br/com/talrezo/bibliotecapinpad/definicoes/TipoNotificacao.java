package br.com.talrezo.bibliotecapinpad.definicoes;

/**
 * Stand-in for the embedded pinpad's own library (a device, not rebuilt here).
 * The ordinals 0 to 15 are the notification codes; the PIN start and end follow.
 */
public enum TipoNotificacao {
    DSP_LIVRE,
    DSP_2X16,
    DSP_PROCESSANDO,
    DSP_INSIRA_PASSE_CARTAO,
    DSP_APROXIME_INSIRA_PASSE_CARTAO,
    DSP_SELECIONE,
    DSP_SELECIONADO,
    DSP_APP_INVALIDA,
    DSP_SENHA_INVALIDA,
    DSP_SENHA_ULTIMA_TENTATIVA,
    DSP_SENHA_BLOQUEADA,
    DSP_SENHA_VERIFICADA,
    DSP_CARTAO_BLOQUEADO,
    DSP_RETIRE_CARTAO,
    DSP_ATUALIZANDO_TABELAS,
    DSP_REAPRESENTE_CARTAO,
    DSP_INICIA_PIN,
    DSP_ENCERRA_PIN
}
