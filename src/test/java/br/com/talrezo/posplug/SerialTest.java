/*
 * Checks the engine's pinpad calls on Serial for the TCP, Bluetooth and embedded pinpad types,
 * plus the reading of old saved settings. ConfigSerial stores the type, address and name in shared
 * preferences, and Serial.iniciaModuloSerial builds the device for a type. The Serial calls then
 * open, send, read in blocks and close it. Serial.device is static and is cleared before each test
 * so a device from an earlier test is not reused.
 */
package br.com.talrezo.posplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.pinpad.PinpadSerialDriver;

import br.com.talrezo.pgweblib.implementacao.InterfaceUsuario;
import br.com.talrezo.pgweblib.implementacao.PGWPinpadImpl;
import br.com.talrezo.pgweblib.implementacao.PGWebLibImpl;
import br.com.talrezo.posplug.logs.Logs;
import br.com.talrezo.posplug.pinembarcado.SerialExtendedFactory;
import br.com.talrezo.posplug.serial.BluetoothSerialDevice;
import br.com.talrezo.posplug.serial.ConfigSerial;
import br.com.talrezo.posplug.serial.Serial;
import br.com.talrezo.posplug.serial.SerialTypes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;

import testsupport.AppListeners;
import testsupport.Servers;

/** The engine's pinpad link through Serial for each type ConfigSerial stores. */
@RunWith(RobolectricTestRunner.class)
public class SerialTest {

    Context context;
    ConfigSerial config;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Logs.iniciaLog(context);
        // Cleared so each test opens a device built from its own settings.
        Serial.device = null;
        config = new ConfigSerial(context);
    }

    /** The engine's part: open, send, read the answer in blocks, close. */
    String exchange(String command, int block) {
        assertEquals(0, Serial.HW_iSerialOpen());
        assertEquals(0, Serial.HW_iSerialTxBlk(command.getBytes(), command.length()));
        StringBuilder answer = new StringBuilder();
        byte[] buf = new byte[block];
        while (answer.length() < command.length()) {
            int n = Serial.HW_iSerialRxBlk(2000, block, buf);
            assertTrue("read " + n, n > 0);
            answer.append(new String(buf, 0, n));
        }
        assertEquals(0, Serial.HW_iSerialClose());
        return answer.toString();
    }

    @Test
    public void tcpPinpadAnswers() throws Exception {
        try (ServerSocket pinpad = Servers.echo()) {
            config.configurePin(SerialTypes.TCP, "127.0.0.1", String.valueOf(pinpad.getLocalPort()));
            // The type comes from the stored settings, just as the app would read it.
            Serial.iniciaModuloSerial(config.getPinType(), context, new SerialExtendedFactory());
            assertEquals("0123456789", exchange("0123456789", 4));
        }
        // No new init follows, so the open below reads the changed port at open time; nothing
        // listens on port 1, which gives -82.
        config.configurePin(SerialTypes.TCP, "127.0.0.1", "1");
        assertEquals(-82, Serial.HW_iSerialOpen());
    }

    @Test
    public void bluetoothPinpadAnswersOverTheRfcommSocket() throws Exception {
        BluetoothDevice bonded = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The shadow adapter reports this device as bonded, and the bonded list must show it
        // before the pinpad is configured.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(bonded));
        List<BluetoothDevice> devices = new PGWPinpadImpl(context).getBondedBluetoothDevices();
        assertEquals("00:11:22:33:44:55", devices.get(0).getAddress());

        config.configurePin(SerialTypes.BLUETOOTH, "00:11:22:33:44:55", "PINPAD");
        Serial.iniciaModuloSerial(SerialTypes.BLUETOOTH, context, new SerialExtendedFactory());
        assertEquals(0, Serial.HW_iSerialOpen());
        BluetoothSerialDevice bt = (BluetoothSerialDevice) Serial.getSerialDevice();
        assertEquals(0, Serial.HW_iSerialTxBlk("ABC".getBytes(), 3));
        byte[] sent = new byte[3];
        // The shadow socket's output sink holds exactly what the engine sent.
        assertEquals(3, shadowOf(bt.mBluetoothSocket).getOutputStreamSink().read(sent));
        assertEquals("ABC", new String(sent));
        // Bytes fed into the shadow socket's input become the pinpad's answer.
        shadowOf(bt.mBluetoothSocket).getInputStreamFeeder().write("XYZ".getBytes());
        byte[] got = new byte[8];
        // Asking for 8 bytes returns the 3 that are there, and a read with nothing waiting gives
        // -81, unlike the modem's -209.
        assertEquals(3, Serial.HW_iSerialRxBlk(1000, 8, got));
        assertEquals(-81, Serial.HW_iSerialRxBlk(100, 8, got));
        assertEquals(0, Serial.HW_iSerialClose());

        config.configurePin(SerialTypes.BLUETOOTH, "", "PINPAD");
        // An empty Bluetooth address makes the open fail with -5.
        assertEquals(-5, Serial.HW_iSerialOpen());
    }

    @Test
    public void embeddedPinpadAnswersThroughItsLibrary() throws Exception {
        Serial.iniciaModuloSerial(SerialTypes.PIN_EMBARCADO, context, new SerialExtendedFactory());
        // Before a PGWebLibImpl exists, the embedded pinpad does not open (-82).
        assertEquals(-82, Serial.HW_iSerialOpen());
        new PGWebLibImpl(context);
        AppListeners app = new AppListeners();
        InterfaceUsuario.getInstance().setPinpadUserInterface(app);
        ((PinpadSerialDriver) Serial.getSerialDevice()).userInterface = InterfaceUsuario.getInstance();
        // The embedded pinpad returns the command unchanged and raises a DSP_PROCESSANDO notice
        // carrying it.
        assertEquals("COMANDO", exchange("COMANDO", 64));
        assertEquals("notice DSP_PROCESSANDO COMANDO", app.await("notice"));
        // Once closed, sending gives -10.
        assertEquals(-10, Serial.HW_iSerialTxBlk(new byte[1], 1));
    }

    @Test
    public void oldPreferencesAreMigratedOnce() {
        // Old keys: UTILIZA_PINPAD set to 1 plus a Bluetooth address and name are read as a
        // Bluetooth pinpad.
        context.getSharedPreferences("ConfigStorageFile", Context.MODE_PRIVATE).edit()
                .putInt("UTILIZA_PINPAD", 1).putString("ENDERECO_MAC_BT", "AA:BB:CC:DD:EE:FF")
                .putString("NOME_DISPOSITIVO_BT", "PP").commit();
        assertEquals(SerialTypes.BLUETOOTH, config.getPinType());
        assertEquals("AA:BB:CC:DD:EE:FF", config.getPinAddress());
        assertEquals("PP", config.getPinName());
        // Once migrated, a cleared configuration stays cleared.
        config.limpaArquivo();
        assertNull(config.getPinType());
        // TIPO_PINPAD holds the type's ordinal and is read back as that enum value.
        context.getSharedPreferences("ConfigStorageFile", Context.MODE_PRIVATE).edit().clear()
                .putInt("TIPO_PINPAD", SerialTypes.PIN_EMBARCADO.ordinal()).commit();
        assertEquals(SerialTypes.PIN_EMBARCADO, config.getPinType());
        config.limpaArquivo();
        // With no keys at all, there is no pinpad type.
        context.getSharedPreferences("ConfigStorageFile", Context.MODE_PRIVATE).edit().clear().commit();
        assertNull(config.getPinType());
    }
}
