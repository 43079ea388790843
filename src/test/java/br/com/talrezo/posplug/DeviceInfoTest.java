/*
 * Tests the device values that POSPlugGetInfo hands the engine by numeric code, and
 * TestConnection's mobile data check, on Robolectric shadows. setUp starts logging and the info
 * module with a logger that collects lines into logged, which the tests search. network sets both
 * the active network and the per-type entry, so lookups by either route see the same state with an
 * LTE subtype. Each getter answers only its own value type, so asking for a code through the wrong
 * getter gives -9 or null.
 */
package br.com.talrezo.posplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import br.com.talrezo.pgweblib.implementacao.connection.TestConnection;
import br.com.talrezo.posplug.bas.POSPlugGetInfo;
import br.com.talrezo.posplug.logs.Logs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import testsupport.Servers;

/** Device info the engine reads through POSPlugGetInfo and ModemInfo, and the connection test. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    Application app;
    ConnectivityManager connectivity;
    List<String> logged = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Logs.iniciaLog(app);
        POSPlugGetInfo.initGetInfoModule(app, logged::add);
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    void network(int type, NetworkInfo.DetailedState state) {
        // Detailed state CONNECTED maps to State CONNECTED and anything else to CONNECTING; the
        // available flag is always true.
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, type, TelephonyManager.NETWORK_TYPE_LTE, true,
                state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.CONNECTING);
        shadowOf(connectivity).setActiveNetworkInfo(info);
        shadowOf(connectivity).setNetworkInfo(type, info);
    }

    @Test
    public void identityAndBatteryFromTheDevice() {
        // Code 1 comes from the serial provider. An empty serial is returned as is and logged as
        // "serial vazio".
        POSPlugGetInfo.setTerminalSerialProvider(() -> "SN9");
        assertEquals("SN9", POSPlugGetInfo.getInfoString(1));
        POSPlugGetInfo.setTerminalSerialProvider(() -> "");
        assertEquals("", POSPlugGetInfo.getInfoString(1));
        assertTrue(logged.toString().contains("serial vazio"));
        assertEquals(android.os.Build.MODEL, POSPlugGetInfo.getInfoString(44));
        assertEquals(android.os.Build.VERSION.RELEASE, POSPlugGetInfo.getInfoString(26));
        // An unknown code, 99, gives null.
        assertEquals(null, POSPlugGetInfo.getInfoString(99));
        // The SIM operator name needs READ_PHONE_STATE granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("Operadora");
        assertEquals("Operadora", POSPlugGetInfo.getInfoString(21));

        // The sticky battery broadcast is read on request. Level 12 of 100 gives 12 for code 48,
        // and charging on AC sets three flag bits for code 22, 52 in all.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 12).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        assertEquals(12, POSPlugGetInfo.getInfoInt(48));
        assertEquals(32 | 16 | 4, POSPlugGetInfo.getInfoLong(22));
        // Code 1 is a string, so the long and int getters answer -9 and the byte getter answers
        // null.
        assertEquals(-9, POSPlugGetInfo.getInfoLong(1));
        assertEquals(-9, POSPlugGetInfo.getInfoInt(1));
        assertEquals(null, POSPlugGetInfo.getInfoByte(1));
        assertTrue(POSPlugGetInfo.getPosTickMs() >= 0);
    }

    @Test
    public void connectionTypeWifiAndMobileState() {
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.CONNECTED);
        // A connected Wi-Fi gives 1. The per-network values below are fixed for that state, and
        // the mobile type reads -209 while on Wi-Fi.
        assertEquals(1, POSPlugGetInfo.getConexao());
        assertEquals(101, POSPlugGetInfo.getIntInfoPosNet(31, 1));
        assertEquals(-94, POSPlugGetInfo.getIntInfoPosNet(21, 1));
        assertEquals(71, POSPlugGetInfo.getIntInfoPosNet(5, 1));
        assertEquals(-209, POSPlugGetInfo.getConecTypeMob());

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Loja");
        shadowOf(info).setRssi(-50);
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals("Loja", POSPlugGetInfo.getStringInfoPosNet(31, 26));
        // An RSSI of -50 gives a positive value for code 41.
        assertTrue(POSPlugGetInfo.getInfoInt(41) > 0);
        android.net.wifi.ScanResult scan = new android.net.wifi.ScanResult();
        scan.BSSID = "02:00:00:00:00:01";
        scan.capabilities = "[WPA2-PSK-CCMP]";
        shadowOf(wifi).setScanResults(java.util.Collections.singletonList(scan));
        // A scan result with WPA2 capabilities gives 1 until its BSSID matches the connected one,
        // and then it gives 6.
        assertEquals(1, POSPlugGetInfo.getInfoInt(39));
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        assertEquals(6, POSPlugGetInfo.getInfoInt(39));

        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.DetailedState.CONNECTING);
        // A connecting mobile network gives 0, and the mobile type becomes the LTE subtype.
        assertEquals(0, POSPlugGetInfo.getConexao());
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, POSPlugGetInfo.getConecTypeMob());
        assertEquals(-7, POSPlugGetInfo.getInfoInt(18));
        // No location permission: the mobile data check ends at once, before any request.
        assertEquals(-1, POSPlugGetInfo.getInfoInt(25));
        // From Android 10 the cells are read only with fine location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(-7, POSPlugGetInfo.getInfoInt(18));
    }

    @Test
    public void mobileDataConnectionTest() throws Exception {
        TestConnection test = new TestConnection(app);
        // Without location permission, the check fails at once with -1.
        assertEquals(-1, test.testMobileDataConnected(":"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.DetailedState.CONNECTED);
        // With permission and a connected mobile network, the bare ":" address returns 0.
        assertEquals(0, test.testMobileDataConnected(":"));
        try (ServerSocket server = Servers.echo()) {
            // A reachable loopback port gives 0, while the closed port 1 and an address without a
            // colon both give -2.
            assertEquals(0, test.testMobileDataConnected("127.0.0.1:" + server.getLocalPort()));
        }
        assertEquals(-2, test.testMobileDataConnected("127.0.0.1:1"));
        assertEquals(-2, test.testMobileDataConnected("semporta"));
    }
}
