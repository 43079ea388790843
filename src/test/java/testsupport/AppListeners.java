/*
 * Plays a POS app for the library's listener interfaces: each callback either records a text line
 * in one queue or returns a fixed or settable answer. Tests set the public answer fields before
 * starting an operation and then wait for expected lines with await, in the order they are raised.
 * Fixed answers use distinct numbers per callback group, so a test can tell which callback
 * supplied a value that ends up in the library's output.
 */
package testsupport;

import br.com.talrezo.pgweblib.PGWebLib;
import br.com.talrezo.pgweblib.entidades.AutoInstallListener;
import br.com.talrezo.pgweblib.entidades.ConfigListener;
import br.com.talrezo.pgweblib.entidades.GetData;
import br.com.talrezo.pgweblib.entidades.PinpadListener;
import br.com.talrezo.pgweblib.entidades.TesteHardwareListener;
import br.com.talrezo.pgweblib.entidades.TransactionListener;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A POS app's listeners: each callback is recorded as one line, and answers are fields. */
public class AppListeners implements TransactionListener, PinpadListener, PGWebLib.CardEventListener, ConfigListener,
        TesteHardwareListener, AutoInstallListener, PGWebLib.TestKeyListener {

    /**
     * Callbacks may be raised on the library's threads, so a blocking queue carries lines to the
     * waiting test.
     */
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Returned by onMoreData.
     */
    public boolean moreData = true;
    /**
     * Typed text returned by onMoreDataGetString, onTypedData and onMoreDataAutoInstallation.
     */
    public String answer = "typed";
    /**
     * Index returned by menu.
     */
    public int menuChoice = 1;
    /**
     * Returned by getApnCorrect.
     */
    public int apnCorrect = 1;
    /** When set, install callbacks record whether it says an install is running. */
    public PGWebLib lib;

    void add(String event) {
        events.add(event);
    }

    /** Waits for the first event starting with prefix, dropping those before it. */
    public String await(String prefix) throws InterruptedException {
        // Each poll waits up to 20 s, so the wait fails only after 20 s with no event at all;
        // lines that do not match are consumed.
        for (String e; (e = events.poll(20, TimeUnit.SECONDS)) != null; ) {
            if (e.startsWith(prefix)) {
                return e;
            }
        }
        throw new AssertionError("no event " + prefix);
    }

    /**
     * Only the first item's identificador is recorded, so d must have at least one entry.
     */
    @Override public boolean onMoreData(GetData[] d) { add("moreData " + d[0].identificador); return moreData; }
    @Override public String onMoreDataGetString(GetData[] d) { return answer; }
    /**
     * Returns this object as the listener for the pinpad command.
     */
    @Override public PinpadListener onPinpadCommand(int c, boolean b, String m) { add("pinpadCmd " + m); return this; }
    @Override public String onTypedData(GetData g) { return answer; }
    @Override public void onDisplayMessage(String m) { add("message " + m); }
    @Override public void onDisplayQRCode(String u, String b) { add("qrcode " + u); }
    @Override public void onTransactionFinished(int s) { add("finished " + s); }
    @Override public void onDisplay(String m) { add("display " + m); }
    /**
     * The line reads "notice <type> <message>", the form SerialTest waits for.
     */
    @Override public void mensagemNotificacao(String m, TipoNotificacao t) { add("notice " + t + " " + m); }
    @Override public void notificacaoCapturaPin(String d, int q) { add("pin " + d + " " + q); }
    /**
     * Options are recorded through the list's toString, for example "menu Title [A, B]".
     */
    @Override public int menu(String t, List<String> o, int s) { add("menu " + t + " " + o); return menuChoice; }
    @Override public void onCommandFinished(int c) { add("command " + c); }
    @Override public void onCardPresented() { add("card"); }
    @Override public void onTestFinished(int s, String r) { add("keyTest " + s + " " + r); }

    @Override public int insertApn(String u, String p, String a, String i) { add("insertApn " + u + " " + p + " " + a + " " + i); return 0; }
    @Override public void insertApnConnected(boolean c) { }
    @Override public int getApnCorrect() { add("apnCheck"); return apnCorrect; }
    @Override public String obtemValorAPn() { return "apn"; }
    @Override public String getFirmware() { return "fw"; }
    /**
     * Telemetry getters return 11 to 16, battery 21 to 23 and terminal settings 31 to 33.
     */
    @Override public int getTelemetriaEndedSell() { return 11; }
    @Override public int getTelemetriaLateralMenu() { return 12; }
    @Override public int getTelemetriaFirstOpen() { return 13; }
    @Override public int getTelemetriaScreenView() { return 14; }
    @Override public int getTelemetriaAppException() { return 15; }
    @Override public int setTelemetriaAppExeptionsSuccess() { return 16; }
    @Override public int getBatteryStatus() { return 21; }
    @Override public int getBatteryTemperature() { return 22; }
    @Override public int getBatteryPowerSource() { return 23; }
    @Override public int getTerminalBrightActive() { return 31; }
    @Override public int getTerminalSoundLevel() { return 32; }
    @Override public int getTerminalGraylevel() { return 33; }
    @Override public String getTerminalIMEI() { return "imei"; }
    @Override public String getSerialNumberSimCard() { return "iccid"; }
    /**
     * The value is above the int range, so the long return is needed.
     */
    @Override public long getEspacoDisco() { return 5_000_000_000L; }
    @Override public void mobileNetworkTest() { add("mobileTest"); }
    @Override public void resetMobileNetworkStatTest() { add("mobileReset"); }
    @Override public String getTerminalSerialNumber() { return "SN123"; }
    @Override public String getMacAdress() { return "00:11"; }

    /**
     * Hardware test callbacks return 1 to 10, each different.
     */
    @Override public int onHardwareTest(GetData[] d) { add("hwTest"); return 10; }
    @Override public int onExecuteHardwareTestPrinter() { return 1; }
    @Override public int onExecuteHardwareTestDisplay() { return 2; }
    @Override public int onExecuteHardwareTestKeyboard() { return 3; }
    @Override public int onExecuteHardwareTestTarja() { return 4; }
    @Override public int onExecuteHardwareTestChip() { return 5; }
    @Override public int onExecuteHardwareTestContactless() { return 6; }
    @Override public int onExecuteHardwareTestTouchScreen() { return 7; }
    @Override public int onExecuteHardwareTestPosInfo() { return 8; }
    @Override public int onExecuteHardwareTestNetworkInfo() { return 9; }
    @Override public int onExecuteHardwareTestSimCard(String s) { add("sim " + s); return 10; }

    /**
     * Records the first item's prompt, then answers with the answer field.
     */
    @Override public String onMoreDataAutoInstallation(GetData[] d) { add("installData " + d[0].prompt); return answer; }
    @Override public int onDisplayMessageAutoInstallation(String m, int t) { add("installMessage " + m + installing()); return 0; }
    @Override public int onConfigureWifi(boolean e) { add("wifi " + e + installing()); return 0; }
    @Override public void onPrinterAutoInstall() { add("printer"); }
    @Override public void onTransactionFinishedAutoInstallation(int s) { add("installFinished " + s); }

    /**
     * Empty when lib is unset; otherwise it adds " installing " and the library's current
     * operation, with a leading space so it can follow the message.
     */
    String installing() {
        return lib == null ? "" : " installing " + lib.getCurrentAutoInstallOperation();
    }
}
