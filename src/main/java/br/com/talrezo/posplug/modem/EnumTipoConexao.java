/*
 * Lists connection kinds by numeric id, with NONE (-1) as the fallback.
 */
package br.com.talrezo.posplug.modem;

public enum EnumTipoConexao {
    WIFI(1, "WIFI"),
    MOBILE(0, "MOBILE"),
    ETHERNET(9, "ETHERNET"),
    NONE(-1, "SEM CONEXAO");

    public int id;
    public String conexao;

    private EnumTipoConexao(int id, String conexao) {
        this.id = id;
        this.conexao = conexao;
    }

    /**
     * Returns the input when it is 1, 0 or 9, and -1 for any other value.
     */
    public static int getConexao(int id){
        EnumTipoConexao tipoConexao = NONE;
        for (EnumTipoConexao aTipoConexao : EnumTipoConexao.values()) {
            if(aTipoConexao.id == id){
                tipoConexao = aTipoConexao;
                break;
            }
        }
        return tipoConexao.id;
    }

}
