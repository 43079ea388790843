/*
 * Maps integer codes to battery parameter kinds. getType checks each constant in turn and returns
 * UNKNOWN when none matches, so getType(1) gives TEMPERATURE and getType(7) gives UNKNOWN.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia.telemetria;

public enum BatteryParam {
    STATUS(0),
    TEMPERATURE(1),
    BATTERY_POWER_SOURCE(2),
    UNKNOWN(-1);

    private final int value;

    private BatteryParam(int value) { this.value = value; }

    public int getValue() { return this.value; }

    public static BatteryParam getType(int type) {
        for (BatteryParam t : BatteryParam.values()) {
            if (t.getValue() == type) {
                return t;
            }
        }
        return UNKNOWN;
    }
}
