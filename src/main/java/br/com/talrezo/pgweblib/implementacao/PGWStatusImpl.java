/*
 * Implements PGWStatus by forwarding sendT5 to the native access layer.
 */
package br.com.talrezo.pgweblib.implementacao;

import br.com.talrezo.pgweblib.PGWStatus;

public class PGWStatusImpl implements PGWStatus {

    @Override
    public void sendT5() {
        PGWebNativeAccess.sendT5();
    }
}
