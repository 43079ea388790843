/*
 * Connects to a pinpad over TCP and serves the SerialDevice calls through one socket field. open()
 * builds the address from the ConfigSerial settings and replaces any earlier socket. transmit()
 * writes raw bytes, receive() polls for bytes until a deadline, and close() drops the socket.
 * transmit() and receive() return -82 until open() has connected it. Success is 0 or a byte count.
 * Failures are negative: -82 for connection errors, -81 for a receive with no data, -8 for bad
 * receive arguments.
 */
package br.com.talrezo.posplug.serial;

import android.content.Context;
import android.util.Log;

import br.com.talrezo.posplug.logs.Logs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class TcpSerial implements SerialDevice {

    /**
     * Null before the first open() and after close(), including a close that fails.
     */
    public Socket socket = null;
    public final Context context;

    public TcpSerial(final Context context) {
        this.context = context;
    }

    @Override
    public int open() {

        final ConfigSerial config = new ConfigSerial(this.context);

        // Missing settings leave an empty host and port 0.
        String pinpadIP = "";
        int pinpadPort = 0;

        if (config.getPinPadIpAddress() != null) {
            pinpadIP = config.getPinPadIpAddress();
        }

        if (config.getPinPadPort() != null) {
            pinpadPort = Integer.parseInt(config.getPinPadPort());
        }

        int result = -82;

        try {
            final InetSocketAddress socketAddress = new InetSocketAddress(pinpadIP, pinpadPort);

            // A socket from an earlier open is closed before it is replaced.
            close();
            socket = new Socket();
            // connect blocks for at most 10000 ms; a timeout or refusal throws an IOException, so
            // the initial -82 is returned.
            socket.connect(socketAddress, 10000);

            if (socket.isConnected()) {
                result = 0;
            } else if (socket.isClosed()) {
                result = -5;
            } else {
                socket.setKeepAlive(true);
            }

        } catch (final IOException e) {
            Log.d("SerialTcp", "Erro serialOpen:", e);
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public int listen() {
        if (socket.isConnected()) {
            return 0x00;
        } else {
            return -82;
        }
    }

    @Override
    public int transmit(final int len, final byte[] data) {
        // Sends the first len bytes of data in one write, so len must not exceed data.length; 0
        // once the write returns, -82 with no connected socket or a failed write.
        if (socket != null && socket.isConnected()) {
            try {
                final DataOutputStream outputStream = new DataOutputStream(socket.getOutputStream());
                outputStream.write(data, 0x00, len);
                return 0x00;
            } catch (final IOException e) {
                Log.d("SerialTcp", "TX: Error", e);
                Logs.PP_Log("Erro ao enviar dados pro pinpad: " + e.getMessage());
                return -82;
            }
        }
        return -82;
    }

    /**
     * Waits up to timer ms for the first bytes, then reads into buffer from index 0 until
     * expectedLen bytes arrive or nothing is ready after a 50 ms pause. With expectedLen 10 and a
     * 4-byte burst, the first read takes 4, the next check finds nothing available and 4 is
     * returned. buffer must hold expectedLen bytes.
     */
    @Override
    public int receive(final long timer, final int expectedLen, final byte[] buffer) {
        if (timer < 0x0L || expectedLen <= 0x00) {
            return -8;
        }

        if (socket == null || !socket.isConnected()) {
            return -82;
        }

        int byteCount = 0;
        final long endTime = System.currentTimeMillis() + timer;
        DataInputStream inputStream;

        try {
            inputStream = new DataInputStream(socket.getInputStream());
        } catch (IOException e) {
            Logs.PP_Log("ERRO em HW_iBlueToothRxBlk:" + e.getMessage());
            Log.d("SerialTcp", "RX: Error", e);
            return -82;
        }

        // Polls every 30 ms; the deadline is checked only at the bottom, so one poll runs even
        // when timer is 0.
        do {
            try {
                Thread.sleep(30);
            } catch (final InterruptedException e) {
                //Interrupção ignorada
            }

            int availableBytes = 0;

            try {
                availableBytes = inputStream.available();
            } catch (final IOException error) {
                Logs.PP_Log("Dispositivo desconectado ao receber: " + error.getMessage());
                return -82;
            }

            if (availableBytes <= 0) {
                continue;
            }

            boolean firstRead = true;
            IOException readError = null;

            // Once bytes are seen the deadline no longer applies: this loop ends only by returning
            // a count or by a read error.
            while (true) {
                if (!firstRead) {
                    try {
                        availableBytes = inputStream.available();
                    } catch (IOException e) {
                        Logs.PP_Log("ERRO em HW_iBlueToothRxBlk #2:" + e.getMessage());
                        Log.d("SerialTcp", "RX: Error #2", e);
                        return -82;
                    }

                    if (availableBytes <= 0) {
                        return byteCount > 0 ? byteCount : -81;
                    }
                }

                firstRead = false;

                try {
                    // Each read asks only for the bytes still missing.
                    final int count = inputStream.read(buffer, byteCount, expectedLen - byteCount);

                    byteCount += count;

                    if ((expectedLen - byteCount) <= 0) {
                        return byteCount;
                    }

                } catch (final IOException error) {
                    readError = error;
                    break;
                }

                // The pause lets bytes still in transit arrive before available() is checked
                // again, so a short gap between packets does not end the read.
                try {
                    Thread.sleep(50);
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                }
            }

            Logs.PP_Log("Dispositivo desconectado ao receber: " + readError.getMessage());
            Log.d("SerialTcp", "RX: Error", readError);
            return -82;

        } while (System.currentTimeMillis() <= endTime);

        return -81;
    }

    @Override
    public int close() {
        if (socket == null) {
            return 0;
        }

        try {
            socket.close();
            socket = null;
            return 0;
        } catch (final IOException e) {
            Logs.PP_Log("Erro ao fechar socket TCP: " + e.getMessage());
            // The field is cleared even when closing fails, so the next open() builds a new
            // socket.
            socket = null;
            return -82;
        }
    }
}
