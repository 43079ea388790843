/*
 * Drives the engine's Modem calls against loopback servers: tags are set with POS_iModemSet, a
 * connection of a given type is started, and its state is polled through POS_iModemStatusEx until
 * it settles. The module keeps static state, so it is reset in setUp and disconnected in tearDown.
 * The tests cover plain TCP reads in partial blocks, a peer that drops the connection, rejected
 * tag values and a TLS setup failure.
 */
package br.com.talrezo.posplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import android.content.Context;

import br.com.talrezo.posplug.logs.Logs;
import br.com.talrezo.posplug.modem.Modem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;

import testsupport.Servers;

/** The engine's host link: Modem over CommConnection, plain TCP and TLS, against loopback peers. */
@RunWith(RobolectricTestRunner.class)
public class ModemTest {

    Context context;
    /**
     * Set only by tests that need a peer, and closed in tearDown when present.
     */
    ServerSocket server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Logs.iniciaLog(context);
        // Logging is started first, since the modem module is initialised after it.
        Modem.inicializaModuloModem(context);
    }

    @After
    public void tearDown() throws Exception {
        // Disconnect runs even after a failed test, so the static connection does not carry into
        // the next test.
        Modem.POS_iModemDisconnect();
        if (server != null) {
            server.close();
        }
    }

    /**
     * Polls the status up to 100 times, 50 ms apart (about 5 s); 7 and 0 count as still pending,
     * and the first other value is returned: 8 once connected, or a negative code such as -16.
     */
    int connect(int type) throws Exception {
        assertEquals(0, Modem.POS_iModemConnect(type, 5));
        int[] status = new int[3];
        for (int i = 0; i < 100; i++) {
            Modem.POS_iModemStatusEx(status);
            if (status[0] != 7 && status[0] != 0) {
                return status[0];
            }
            Thread.sleep(50);
        }
        return status[0];
    }

    void target(ServerSocket s) {
        // Tag 15 takes the host and tag 16 the port, as separate strings.
        assertEquals(0, Modem.POS_iModemSet(15, "127.0.0.1"));
        assertEquals(0, Modem.POS_iModemSet(16, String.valueOf(s.getLocalPort())));
    }

    @Test
    public void plainTcpSendsAndReadsInBufferedBlocks() throws Exception {
        server = Servers.echo();
        // Tag 12 takes host and port together as "host:port".
        assertEquals(0, Modem.POS_iModemSet(12, "127.0.0.1:" + server.getLocalPort()));
        assertEquals(0, Modem.POS_iModemSet(9, "2"));
        assertEquals(0, Modem.POS_iModemSet(20, "30"));
        assertEquals(8, connect(4));
        assertEquals(0, Modem.POS_iModemTxBlk("0123456789".getBytes(), 10));
        byte[] part = new byte[4];
        // The pause lets the echo arrive before the first read.
        Thread.sleep(200);
        // The 10 echoed bytes come back in reads of at most 4: 4, 4, then 2, after which an empty
        // 100 ms wait gives -209.
        assertEquals(4, Modem.POS_iModemRxBlk(2000, 4, part));
        assertArrayEquals("0123".getBytes(), part);
        assertEquals(4, Modem.POS_iModemRxBlk(2000, 4, part));
        assertEquals(2, Modem.POS_iModemRxBlk(2000, 4, part));
        assertEquals(-209, Modem.POS_iModemRxBlk(100, 4, part));
        server.close();
        assertEquals(0, Modem.POS_iModemDisconnect());
        // After disconnect, sending gives -10.
        assertEquals(-10, Modem.POS_iModemTxBlk(part, 4));
    }

    @Test
    public void droppedPeerGives213() throws Exception {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        target(server);
        // Type 6 uses the host and port from tags 15 and 16.
        assertEquals(8, connect(6));
        server.accept().close();
        // A peer that closes right after accepting gives -213, not the -209 timeout.
        assertEquals(-213, Modem.POS_iModemRxBlk(2000, 4, new byte[4]));
    }

    @Test
    public void setRejectsBadValuesAndUnknownTags() {
        // Tag 12 needs "host:port"; null and free text give -8, while a port of 70000 gives -7.
        assertEquals(-8, Modem.POS_iModemSet(12, "nao-e-endereco"));
        assertEquals(-8, Modem.POS_iModemSet(12, null));
        assertEquals(-7, Modem.POS_iModemSet(12, "127.0.0.1:70000"));
        assertEquals(-8, Modem.POS_iModemSet(9, "0"));
        // Ports above 65535 are refused with -8.
        assertEquals(-8, Modem.POS_iModemSet(16, "65536"));
        assertEquals(-8, Modem.POS_iModemSet(21, "x"));
        // For tag 13, a wildcard under "internal/" gives -9 and under "outro/" -8, while "certif/"
        // is accepted; a named file under "internal/" is accepted later.
        assertEquals(-9, Modem.POS_iModemSet(13, "internal/*.crt"));
        assertEquals(-8, Modem.POS_iModemSet(13, "outro/*.crt"));
        assertEquals(0, Modem.POS_iModemSet(13, "certif/*.crt"));
        // An unknown tag gives -9.
        assertEquals(-9, Modem.POS_iModemSet(99, "1"));
        // Type 3 is refused with -8, and type 4 with no address accepted in this test gives -5.
        assertEquals(-8, Modem.POS_iModemConnect(3, 5));
        assertEquals(-5, Modem.POS_iModemConnect(4, 5));
    }

    @Test
    public void tlsSetupFailureIsReportedAs16() throws Exception {
        // Without a certificate that loads, the TLS setup fails before any connection.
        server = Servers.echo();
        target(server);
        assertEquals(0, Modem.POS_iModemSet(13, "internal/nenhum.crt"));
        // The failure stays in the status slot after connect returns.
        assertEquals(-16, connect(5));
        int[] status = new int[3];
        Modem.POS_iModemStatusEx(status);
        assertEquals(-16, status[0]);
    }
}
