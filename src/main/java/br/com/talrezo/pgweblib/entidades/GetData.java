/*
 * A mutable public-field record describing one item to capture from the operator. It is passed in
 * arrays to onMoreData, onHardwareTest and the auto-install prompt, and singly to onTypedData. It
 * holds a prompt, menu options as parallel text and value arrays with a count, length and value
 * limits, a capture mask, messages, and flags such as hiding typed input or accepting null.
 */
package br.com.talrezo.pgweblib.entidades;

public final class GetData {
    public byte tipoDeDado;

    /**
     * String com uma mensagem para ser exibida ao operador na hora da
     * captura do dado.
     */
    public String prompt;

    public byte numOpcoesMenu;
    /**
     * Nothing in this class ties the lengths of listaTextoMenu and listaValorMenu to numOpcoesMenu
     * or to each other.
     */
    public String[] listaTextoMenu;
    public String[] listaValorMenu;
    public String mascaraDeCaptura;
    public byte tiposEntradaPermitidos;
    /**
     * tamanhoMinimo and tamanhoMaximo are Java bytes, so they range from -128 to 127, and a limit
     * above 127 cannot be stored.
     */
    public byte tamanhoMinimo;
    public byte tamanhoMaximo;
    public int valorMinimo;
    public int valorMaximo;
    public boolean ocultarDadosDigitados;
    public byte validacaoDado;
    public boolean aceitaNulo;
    public String valorInicial;
    public boolean teclasDeAtalho;
    public String msgValidacao;
    public String msgConfirmacao;
    public String msgDadoMaior;
    public String msgDadoMenor;
    public boolean capturarDataVencCartao;
    public int tipoEntradaCartao;
    public byte itemInicial;
    public int identificador;
    public byte numeroCapturas;
    public String msgPrevia;
    public byte tipoEntradaCodigoBarras;
    public boolean omiteMsgAlerta;
    public boolean iniciaPelaEsquerda;
    public byte notificarCancelamento;
    public byte alinhaPelaDireita;
}
