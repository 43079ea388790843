/*
 * Runs one sale end to end under Robolectric against a loopback pinpad that answers each command
 * with the command itself. The pinpad configuration is stored first, and then two anonymous
 * listeners are built. The transaction listener answers data requests with fixed values and hands
 * back the pinpad listener for every pinpad command. Its finished callback releases the latch that
 * the test thread waits on. After the wait, results are read back by identifier and the
 * confirmation saved under "ConfirmationData" is sent, which empties that store.
 */
package example;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.talrezo.pgweblib.entidades.ConfirmationParams;
import br.com.talrezo.pgweblib.entidades.GetData;
import br.com.talrezo.pgweblib.entidades.PinpadListener;
import br.com.talrezo.pgweblib.entidades.TransactionListener;
import br.com.talrezo.pgweblib.implementacao.PGWPinpadImpl;
import br.com.talrezo.pgweblib.implementacao.PGWebLibImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import testsupport.Servers;

/**
 * A POS app's payment flow under Robolectric: a TCP pinpad on loopback, one transaction, its
 * confirmation. Run it with the command in the README; it prints each callback.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentFlowExample {

    @Test
    public void payment() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A tiny pinpad on loopback that answers each command with the command itself.
        ServerSocket pinpad = Servers.echo();

        // Keys 0, 3 and 4 carry the pinpad mode, address and port, the same layout the test helper
        // configure uses. The port comes from the echo server, so it is always a free one.
        Map<Integer, String> config = new HashMap<>();
        config.put(0, "4");
        config.put(3, "127.0.0.1");
        config.put(4, String.valueOf(pinpad.getLocalPort()));
        new PGWPinpadImpl(context).configurePinPad(config);

        // A count of one: onTransactionFinished is the only place that counts it down, so the
        // await below returns when the transaction ends or after 30 seconds.
        CountDownLatch finished = new CountDownLatch(1);
        PinpadListener pinpadListener = new PinpadListener() {
            public void onDisplay(String m) { System.out.println("pinpad display: " + m); }
            public void mensagemNotificacao(String m, TipoNotificacao t) { System.out.println("pinpad notice: " + m); }
            public void notificacaoCapturaPin(String d, int q) { System.out.println("PIN: " + d); }
            // Always picks the first option, index 0, so no menu waits for input.
            public int menu(String t, List<String> o, int s) { return 0; }
            public void onCommandFinished(int c) { System.out.println("pinpad command finished: " + c); }
        };
        TransactionListener listener = new TransactionListener() {
            // Returning true accepts the request; PGWebLibImplTest shows that a false answer ends
            // the transaction with status -1. Only the first GetData in the array is printed.
            public boolean onMoreData(GetData[] d) {
                System.out.println("asked for " + d[0].identificador + ": " + d[0].prompt);
                return true;
            }
            // Every typed-value request gets the same "1500".
            public String onMoreDataGetString(GetData[] d) { return "1500"; }
            // The same pinpad listener is returned for every command, so every pinpad callback
            // prints through it.
            public PinpadListener onPinpadCommand(int c, boolean b, String m) {
                System.out.println("pinpad command: " + m);
                return pinpadListener;
            }
            public String onTypedData(GetData g) { return ""; }
            public void onDisplayMessage(String m) { System.out.println("message: " + m); }
            public void onDisplayQRCode(String u, String b) { System.out.println("QR code: " + u); }
            public void onTransactionFinished(int s) {
                System.out.println("transaction finished: " + s);
                finished.countDown();
            }
        };

        PGWebLibImpl lib = new PGWebLibImpl(context);
        // The three remaining listener slots are null here, while the library tests pass a
        // listener for all five.
        lib.init(listener, pinpadListener, null, null, null, false, "");
        lib.newTransaction((byte) 0x21);
        Map<Short, String> params = new HashMap<>();
        params.put((short) 28, "Padaria São José");
        params.put((short) 7, "");
        lib.addParameters(params);
        lib.executeTransaction();
        finished.await(30, TimeUnit.SECONDS);

        // The identifier 50 result is what the confirmation names; PGWebLibImplTest finds it equal
        // to the "PWINFO_REQNUM" value saved in the confirmation store.
        String reqNum = lib.getResult((short) 50);
        System.out.println("result 28: " + lib.getResult((short) 28));
        System.out.println("result 7: " + lib.getResult((short) 7));
        System.out.println("request number: " + reqNum);
        SharedPreferences saved = context.getSharedPreferences("ConfirmationData", Context.MODE_PRIVATE);
        System.out.println("confirmation data saved: " + saved.getAll());
        // The status comes from the saved preferences, or 0 if absent; after this call the store
        // is empty, as the next print shows.
        lib.confirmation(new ConfirmationParams(saved.getInt("status", 0), reqNum));
        System.out.println("confirmed " + reqNum + "; saved data left: " + saved.getAll());
        pinpad.close();
    }
}
