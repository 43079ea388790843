/*
 * Reports a PIN pad as available whenever Serial yields a pinpad type.
 */
package br.com.talrezo.pgweblib.implementacao;

import br.com.talrezo.posplug.serial.Serial;

public class ConfigApplic {
    public static boolean isPINpadAvailable() {
        return Serial.getSerialTipoPinpad() != null;
    }
}
