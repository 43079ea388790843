/*
 * Feeds codes straight into the native config and hardware-test adapters, which pass them on to
 * one AppListeners. It checks the values the app returns and the fallbacks for codes outside each
 * adapter's range.
 */
package br.com.talrezo.pgweblib.implementacao;

import static org.junit.Assert.assertEquals;

import br.com.talrezo.pgweblib.implementacao.PGWebNativeAccess.PGWebNativeConfigListener;
import br.com.talrezo.pgweblib.implementacao.PGWebNativeAccess.PGWebNativeTestHardwareListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppListeners;

/** The codes the engine sends to the config and hardware-test adapters, and their unknown codes. */
@RunWith(RobolectricTestRunner.class)
public class NativeAdaptersTest {

    /**
     * One recorder answers every adapter call and logs the asynchronous ones as named events,
     * which are read back with await.
     */
    AppListeners app = new AppListeners();

    @Test
    public void configCodesReachTheConfigListener() throws Exception {
        PGWebNativeConfigListener config = new PGWebNativeConfigListener(app);
        // Codes 1 and 6 reach the app and return its values 11 and 16. Code 7 lies outside and
        // yields 0, while battery and terminal codes outside their range answer -1 and device info
        // answers "N/A".
        assertEquals(11, config.getDadosTelemetria(1));
        assertEquals(16, config.getDadosTelemetria(6));
        assertEquals(0, config.getDadosTelemetria(7));
        assertEquals(22, config.getBatteryValue(1));
        assertEquals(-1, config.getBatteryValue(3));
        assertEquals(33, config.getTerminalValue(2));
        assertEquals(-1, config.getTerminalValue(-5));
        assertEquals("SN123", config.getExternalDeviceInfo(1));
        assertEquals("imei", config.getExternalDeviceInfo(52));
        assertEquals("N/A", config.getExternalDeviceInfo(44));
        assertEquals(1, config.getApnExists());
        // setApn returns 0 at once. The app's insertApn event lists the same arguments reordered:
        // second, third, first, then fourth.
        assertEquals(0, config.setApn("zap.vivo.com.br", "vivo", "s3nh4", "10.1.1.1:8080"));
        assertEquals("insertApn vivo s3nh4 zap.vivo.com.br 10.1.1.1:8080", app.await("insertApn"));
        // Disk space comes back as a long, since the value is above the int range.
        assertEquals(5_000_000_000L, config.obtemEspacoDisco());
        config.mobileNetworkTest();
        assertEquals("mobileTest", app.await("mobileTest"));
    }

    @Test
    public void hardwareTestCodesReachTheTestListener() throws Exception {
        PGWebNativeTestHardwareListener hw = new PGWebNativeTestHardwareListener(app);
        // A known code comes back as the return value. Code 10 also passes its text to the app's
        // sim event, and code 0 is refused with -8.
        assertEquals(4, hw.onExecuteHardwareTest(4, null));
        assertEquals(10, hw.onExecuteHardwareTest(10, "chip"));
        assertEquals("sim chip", app.await("sim"));
        assertEquals(-8, hw.onExecuteHardwareTest(0, null));
    }
}
