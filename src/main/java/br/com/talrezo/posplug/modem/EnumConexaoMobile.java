/*
 * Groups Android mobile network types under a generation label, 2G, 3G or 4G, with NONE as the
 * fallback. getConexaoMobile checks whether a TelephonyManager network type is one of those
 * listed.
 */
package br.com.talrezo.posplug.modem;

import android.telephony.TelephonyManager;

public enum EnumConexaoMobile {
    G2_GPRS(TelephonyManager.NETWORK_TYPE_GPRS, "2G"),       //!< G2 GPRS
    G2_EDGE(TelephonyManager.NETWORK_TYPE_EDGE, "2G"),       //!< G2 EDGE
    G2_CDMA(TelephonyManager.NETWORK_TYPE_CDMA, "2G"),       //!< G2 CDMA
    G2_1XRTT(TelephonyManager.NETWORK_TYPE_1xRTT, "2G"),     //!< G2 1xRTT
    G2_IDEN(TelephonyManager.NETWORK_TYPE_IDEN, "2G"),       //!< G2 IDEN
    G3_UMTS(TelephonyManager.NETWORK_TYPE_UMTS, "3G"),       //!< G3 UMTS
    G3_EVDO0(TelephonyManager.NETWORK_TYPE_EVDO_0, "3G"),    //!< G3 EVDO0
    G3_EVDOA(TelephonyManager.NETWORK_TYPE_EVDO_A, "3G"),    //!< G3 EVDOA
    G3_HSDPA(TelephonyManager.NETWORK_TYPE_HSDPA, "3G"),     //!< G3 HSDPA
    G3_HSUPA(TelephonyManager.NETWORK_TYPE_HSUPA, "3G"),     //!< G3 HSUPA
    G3_HSPA(TelephonyManager.NETWORK_TYPE_HSPA, "3G"),       //!< G3 HSPA
    G3_EVDOB(TelephonyManager.NETWORK_TYPE_EVDO_B, "3G"),    //!< G3 EVDOB
    G3_EHRPD(TelephonyManager.NETWORK_TYPE_EHRPD, "3G"),           //!< G3 EHRPD
    G3_HSPAP(TelephonyManager.NETWORK_TYPE_HSPAP, "3G"),           //!< G3 HSPAP
    G4_LTE(TelephonyManager.NETWORK_TYPE_LTE, "4G"),   //!< G4 LTE
    NONE(0, "DESCONHECIDO");

    /**
     * Holds the TelephonyManager NETWORK_TYPE_ value, and NONE uses 0.
     */
    public int id;
    public String conexao;

    private EnumConexaoMobile(int id, String conexao) {
        this.id = id;
        this.conexao = conexao;
    }

    /**
     * Returns the id of the matching constant, which equals the input, or NONE's 0 for an unlisted
     * value: NETWORK_TYPE_LTE comes back unchanged while 99 gives 0. It returns the int id, not
     * the constant, so the conexao label is not available from this result.
     */
    public static int getConexaoMobile(int id){
        EnumConexaoMobile tipoConexao = NONE;
        for (EnumConexaoMobile aTipoConexao : EnumConexaoMobile.values()) {
            if(aTipoConexao.id == id){
                tipoConexao = aTipoConexao;
                break;
            }
        }
        return tipoConexao.id;
    }

}
