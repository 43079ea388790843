package br.com.talrezo.bibliotecapinpad.definicoes;

/**
 * Stand-in for the embedded pinpad's own library (a device, not rebuilt here).
 * The PIN capture notice: its header text and the digits typed so far.
 */
public class NotificacaoCapturaPin {
    private final String mensagem;
    private final int quantidadeDigitos;

    public NotificacaoCapturaPin(String mensagem, int quantidadeDigitos) {
        this.mensagem = mensagem;
        this.quantidadeDigitos = quantidadeDigitos;
    }

    public String obtemMensagemCapturaPin() {
        return mensagem;
    }

    public int obtemQuantidadeDigitosPin() {
        return quantidadeDigitos;
    }
}
