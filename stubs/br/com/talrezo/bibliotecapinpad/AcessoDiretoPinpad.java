package br.com.talrezo.bibliotecapinpad;

import br.com.talrezo.bibliotecapinpad.definicoes.TipoNotificacao;

/**
 * Stand-in for the embedded pinpad's own library (a device, not rebuilt here).
 * A plain device: each command is answered with the command itself, read back by
 * recebeResposta; the command is also shown through the user interface as processing.
 */
public class AcessoDiretoPinpad {

    private final InterfaceUsuarioPinpad interfaceUsuario;
    private byte[] resposta;

    AcessoDiretoPinpad(InterfaceUsuarioPinpad interfaceUsuario) {
        this.interfaceUsuario = interfaceUsuario;
    }

    /**
     * Takes the first tamanho bytes of comando. Returns 0, or -1 for an empty command.
     */
    public synchronized int enviaComando(byte[] comando, int tamanho) {
        int len = Math.min(tamanho, comando.length);
        if (len <= 0) {
            return -1;
        }
        resposta = java.util.Arrays.copyOf(comando, len);
        interfaceUsuario.mensagemNotificacao(new String(resposta), TipoNotificacao.DSP_PROCESSANDO);
        return 0;
    }

    /**
     * Copies the pending answer into resposta and returns its length, or 0 when none is pending.
     * espera is the wait the caller allows; the answer is ready at once, so it is not used.
     */
    public synchronized int recebeResposta(byte[] destino, long espera) {
        if (resposta == null) {
            return 0;
        }
        int len = Math.min(resposta.length, destino.length);
        System.arraycopy(resposta, 0, destino, 0, len);
        resposta = null;
        return len;
    }
}
