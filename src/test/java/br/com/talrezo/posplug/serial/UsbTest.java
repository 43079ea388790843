/*
 * Runs the USB pinpad path of Serial against Robolectric's USB manager, with the device connection
 * replaced by a shadow that acts as the pinpad. attach builds a device with one bulk IN/OUT
 * interface and the given vendor and maker, and DispositivoUsb.validaTipoConexaoUSB sorts it into
 * a USB type. exchange then opens the channel Serial picks for that type and does one send and one
 * read. The shadow's queue and Serial.device are static and are reset before each test.
 */
package br.com.talrezo.posplug.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import br.com.talrezo.posplug.logs.Logs;
import br.com.talrezo.posplug.pinembarcado.SerialExtendedFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** USB pinpads, old and new protocol and PAX, on Robolectric's USB manager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbTest.UsbPinpad.class)
public class UsbTest {

    /**
     * The pinpad at the other end of the device connection: 0x18 is answered with 0x04, any other
     * block with itself. Robolectric's own connection has no IN transfers.
     */
    @Implements(UsbDeviceConnection.class)
    public static class UsbPinpad {
        /**
         * Written by OUT transfers and drained by IN transfers; static, so setUp clears it between
         * tests.
         */
        static final BlockingQueue<byte[]> toHost = new LinkedBlockingQueue<>();

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            return true;
        }

        @Implementation
        protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
            // Every control transfer reports its whole length as done.
            return length;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) throws InterruptedException {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                // A copy is queued, since the caller may reuse its buffer; only a one-byte 0x18
                // block gets the other answer.
                byte[] block = Arrays.copyOf(buffer, length);
                toHost.add(block.length == 1 && block[0] == 0x18 ? new byte[]{4} : block);
                return length;
            }
            // An IN transfer waits up to its timeout for a queued block and returns -1 when none
            // arrives, like a failed transfer.
            byte[] data = toHost.poll(timeout, TimeUnit.MILLISECONDS);
            if (data == null) {
                return -1;
            }
            System.arraycopy(data, 0, buffer, 0, data.length);
            return data.length;
        }

        @Implementation
        protected void close() {
        }
    }

    Context context;
    UsbManager usb;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Logs.iniciaLog(context);
        usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbPinpad.toHost.clear();
        Serial.device = null;
        // Stores USB as the pinpad type with no address or name.
        new ConfigSerial(context).configurePin(SerialTypes.USB, null, null);
    }

    void attach(int vendorId, String manufacturer) {
        // Endpoint 0x81 has the USB direction bit set, so it is IN, and 0x01 is OUT; both are bulk
        // with 64-byte packets.
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        serial.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
        configuration.setInterfaces(new Parcelable[]{serial});
        // Every call on the serial-number reader proxy returns null.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 1, 0, 0, 0, manufacturer, "Pinpad",
                "1.0", new UsbConfiguration[]{configuration}, "SN", false, false, false, false, false).build((IUsbSerialReader) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IUsbSerialReader.class}, (p, m, a) -> null));
        // The same device path each time, so a later attach replaces the earlier device; true
        // marks the app as having permission.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
    }

    String exchange(String command) {
        // The module is set up again on each exchange, so the channel is chosen from the device
        // attached now.
        Serial.iniciaModuloSerial(SerialTypes.USB, context, new SerialExtendedFactory());
        assertEquals(0, Serial.HW_iSerialOpen());
        assertEquals(0, Serial.HW_iSerialTxBlk(command.getBytes(), command.length()));
        byte[] answer = new byte[64];
        // One read is enough, since the shadow returns each sent block whole.
        int n = Serial.HW_iSerialRxBlk(1000, 64, answer);
        assertTrue("read " + n, n > 0);
        assertEquals(0, Serial.HW_iSerialClose());
        return new String(answer, 0, n);
    }

    @Test
    public void oldProtocolPinpad() {
        attach(2816, "Ingenico");
        assertEquals(USBType.OLD_USB, DispositivoUsb.validaTipoConexaoUSB(context));
        assertEquals("OLD", exchange("OLD"));
        // The old protocol uses UsbSerial.
        assertTrue(Serial.getSerialDevice() instanceof UsbSerial);
        // The pinpad is replaced by a device of an unsupported maker: the earlier success is not reused.
        attach(1111, "Acme");
        assertEquals(-82, Serial.HW_iSerialOpen());
    }

    @Test
    public void newProtocolPinpadThroughTheSerialDriver() {
        attach(5971, "Gertec");
        assertEquals("NOVO", exchange("NOVO"));
        // The new protocol uses UsbSerialChannel.
        assertTrue(Serial.getSerialDevice() instanceof UsbSerialChannel);
        attach(1111, "Acme");
        assertEquals(-82, Serial.HW_iSerialOpen());
    }

    @Test
    public void paxPinpadThroughItsHelper() {
        // With no device attached, the PAX channel fails to open with -82.
        assertEquals(-82, new PaxUsbChannel(context).open());
        attach(0x1234, "PAX");
        assertEquals(USBType.PAX_USB, DispositivoUsb.validaTipoConexaoUSB(context));
        // A generic channel left from another pinpad is replaced by the PAX one.
        Serial.device = new UsbSerialChannel(context);
        assertEquals("PAX", exchange("PAX"));
        assertTrue(Serial.getSerialDevice() instanceof PaxUsbChannel);
    }

    @Test
    public void unsupportedMakerOrNoDeviceIsNone() {
        // No attached device, and a device from an unsupported maker, both give NONE.
        assertEquals(USBType.NONE, DispositivoUsb.validaTipoConexaoUSB(context));
        attach(1111, "Acme");
        assertEquals(USBType.NONE, DispositivoUsb.validaTipoConexaoUSB(context));
    }
}
