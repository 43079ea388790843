/*
 * Pairs each kind of tracked app event with a fixed number from 1 to 6, read through
 * getValorDados; there is no reverse lookup from number to constant.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia.telemetria;

public enum DadosTelemetriaEnum {

    ENDED_SELL(1),
    MENU_LATERAL(2),
    FIRST_OPEN(3),
    SCREEN_VIEW(4),
    GET_APP_EXCEPTION(5),
    SET_APP_EXCEPTION(6);

    private final int valorDados;

    private DadosTelemetriaEnum(int valorDados) { this.valorDados = valorDados; }

    public int getValorDados() { return this.valorDados; }

}
