package br.com.talrezo.pgweblib.implementacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;


import br.com.talrezo.pgweblib.entidades.GetData;
import br.com.talrezo.pgweblib.entidades.GraphicReceipts;
import br.com.talrezo.pgweblib.entidades.PinpadListener;
import br.com.talrezo.pgweblib.entidades.TransactionListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PGWebLibImplTest {

    /** A pinpad on loopback that answers each block with the block itself. */
    static ServerSocket echoPinpad() throws Exception {
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread echo = new Thread(() -> {
                        try (Socket c = s; InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
                            byte[] buf = new byte[2048];
                            for (int n; (n = in.read(buf)) > 0; ) {
                                out.write(buf, 0, n);
                            }
                        } catch (Exception ignored) {
                        }
                    });
                    echo.setDaemon(true);
                    echo.start();
                } catch (Exception ignored) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return server;
    }

    static class RecordingListener implements TransactionListener, PinpadListener {
        final List<String> events = new ArrayList<>();
        final CountDownLatch finished = new CountDownLatch(1);
        volatile int status = Integer.MIN_VALUE;
        String answer = "typed";

        @Override public boolean onMoreData(GetData[] d) { events.add("moreData " + d[0].identificador); return true; }
        @Override public String onMoreDataGetString(GetData[] d) { return answer; }
        @Override public PinpadListener onPinpadCommand(int c, boolean b, String m) { events.add("pinpadCmd " + m); return this; }
        @Override public String onTypedData(GetData g) { return null; }
        @Override public void onDisplayMessage(String m) { events.add("message " + m); }
        @Override public void onDisplayQRCode(String u, String b) { }
        @Override public void onTransactionFinished(int s) { status = s; events.add("finished " + s); finished.countDown(); }
        @Override public void onDisplay(String m) { events.add("display " + m); }
        @Override public void mensagemNotificacao(String m, TipoNotificacao t) { events.add("notice " + m); }
        @Override public void notificacaoCapturaPin(String d, int q) { }
        @Override public int menu(String t, List<String> o, int s) { return 0; }
        @Override public void onCommandFinished(int c) { events.add("command " + c); }
    }

    Context context;
    ServerSocket pinpad;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        pinpad = echoPinpad();
        Map<Integer, String> cfg = new HashMap<>();
        cfg.put(0, "4");
        cfg.put(3, "127.0.0.1");
        cfg.put(4, String.valueOf(pinpad.getLocalPort()));
        new PGWPinpadImpl(context).configurePinPad(cfg);
    }

    @After
    public void tearDown() throws Exception {
        pinpad.close();
    }

    @Test
    public void transactionReachesListenersAndSavesConfirmation() throws Exception {
        PGWebLibImpl lib = new PGWebLibImpl(context);
        RecordingListener listener = new RecordingListener();
        lib.init(listener, listener, null, null, null, false, "");

        assertEquals(0, lib.newTransaction((byte) 0x21));
        Map<Short, String> params = new HashMap<>();
        params.put((short) 28, "São João");
        params.put((short) 3, "");
        assertEquals(0, lib.addParameters(params));
        assertTrue(lib.getCurrentOperation());
        lib.executeTransaction();
        assertTrue(listener.finished.await(20, TimeUnit.SECONDS));

        assertEquals(0, listener.status);
        assertEquals("Sao Joao", lib.getResult((short) 28));
        assertEquals("typed", lib.getResult((short) 3));
        assertTrue(listener.events.contains("moreData 3"));
        assertTrue(listener.events.contains("display TRANSACAO 21"));
        assertTrue(listener.events.contains("command 0"));
        String reqNum = lib.getResult((short) 50);
        SharedPreferences saved = context.getSharedPreferences("ConfirmationData", Context.MODE_PRIVATE);
        assertEquals(reqNum, saved.getString("PWINFO_REQNUM", null));
        assertEquals(0x121, saved.getInt("status", 0));
        Thread.sleep(200);
        assertFalse(lib.getCurrentOperation());
        assertEquals(GraphicReceipts.Receipts.MERCHANT_AND_CARDHOLDER, lib.getGraphicReceipts().getReceipts());
    }
}
