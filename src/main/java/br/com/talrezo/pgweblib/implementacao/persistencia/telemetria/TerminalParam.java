/*
 * Maps integer codes to terminal setting kinds. getType checks each constant in turn and returns
 * UNKNOWN when none matches, so getType(2) gives TERMINAL_GRAY_LEVEL and getType(9) gives UNKNOWN.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia.telemetria;

public enum TerminalParam {
    TERMINAL_BRIGHT_ACTIVE(0),
    TERMINAL_SOUND_LEVEL(1),
    TERMINAL_GRAY_LEVEL(2),
    UNKNOWN(-1);

    private final int value;

    private TerminalParam(int value) { this.value = value; }

    public int getValue() { return this.value; }

    public static TerminalParam getType(int type) {
        for (TerminalParam t : TerminalParam.values()) {
            if (t.getValue() == type) {
                return t;
            }
        }
        return UNKNOWN;
    }
}
