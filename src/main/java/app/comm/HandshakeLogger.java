/*
 * Logs the negotiated cipher suite and protocol once a TLS handshake completes; SslConnector
 * registers it on each socket before connecting.
 */
package app.comm;

import br.com.talrezo.posplug.logs.Logs;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

public final class HandshakeLogger implements HandshakeCompletedListener {
    @Override
    public final void handshakeCompleted(HandshakeCompletedEvent event) {
        Logs.POS_Log("[CommSSL] Cipher: " + event.getCipherSuite() + "Protocol: " + event.getSession().getProtocol());
    }
}
