/*
 * Maps the connection mode numbers 31, 11 and 21 to WIFI, MOBILE and ETHERNET.
 */
package br.com.talrezo.posplug.modem;

public enum EnumTipoConexaoPosNet {

    WIFI(31, "WIFI"),
    MOBILE(11, "MOBILE"),
    ETHERNET(21, "ETHERNET"),
    NONE(-1, "MODO INVALIDO");

    public int id;
    public String conexao;

    private EnumTipoConexaoPosNet(int id, String conexao) {
        this.id = id;
        this.conexao = conexao;
    }

    /**
     * Returns the constant, not its id; any other value, such as 0, yields NONE with id -1.
     */
    public static EnumTipoConexaoPosNet getConexaoPosNet(int id) {
        for (EnumTipoConexaoPosNet aTipoConexao : EnumTipoConexaoPosNet.values()) {
            if (aTipoConexao.id == id) {
                return aTipoConexao;
            }
        }
        return NONE;
    }

}
