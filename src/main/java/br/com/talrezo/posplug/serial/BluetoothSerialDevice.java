/*
 * Implements the SerialDevice contract over a Bluetooth RFCOMM socket. It works either as a client
 * that dials the pinpad address read from ConfigSerial (open) or as a server that waits for the
 * pinpad to connect (listen). Both paths store the connection in mBluetoothSocket, which transmit,
 * receive and close all use, so one of them must succeed before data can move. Results are integer
 * codes: 0 for success, -82 for connection or I/O failures, -81 when receive gets no data, and a
 * few others for configuration and argument errors. close clears the shared socket, which also
 * lets the listen thread go back to accepting.
 */
package br.com.talrezo.posplug.serial;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import br.com.talrezo.posplug.logs.Logs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * Comunicacao serial com o pinpad via Bluetooth (RFCOMM)
 */
public final class BluetoothSerialDevice implements SerialDevice {
    
    /**
     * Assigned from BluetoothAdapter.getDefaultAdapter() by open and listen. close reads it only
     * when a socket exists, and every path that sets a socket assigns this first.
     */
    public BluetoothAdapter mBluetoothAdapter = null;
    // Set by the listen thread and read by the caller's.
    public volatile BluetoothSocket mBluetoothSocket = null;
    /**
     * Written only by the listen thread. A new server socket is made on each accept pass and
     * closed once that pass accepts or fails.
     */
    public BluetoothServerSocket mBluetoothServerSocket = null;
    /**
     * Only open uses it, to build the ConfigSerial that supplies the pinpad address.
     */
    public final Context context;

    /**
     * Constructor
     *
     * @param pContext contexto da aplicacao
     */
    public BluetoothSerialDevice(Context pContext) {
        this.context = pContext;
    }

    /*
         * Receives the events generated
         * during the different device inquiry phases
         */
    private final static BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.compareTo(BluetoothAdapter.ACTION_DISCOVERY_STARTED) == 0) {
                Log.d("[Bluetooth]", "Iniciada busca.");
            } else if (action.compareTo(BluetoothDevice.ACTION_FOUND) == 0) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d("[Bluetooth]", "Found device " + device.getName());
            } else if (action.compareTo(BluetoothAdapter.ACTION_DISCOVERY_FINISHED) == 0) {
                Log.d("[Bluetooth]", "Terminada busca.");
                context.unregisterReceiver(this);
            }
        }
    };

    /**
     * Busca pelo dispositivo pareado
     */
    public static ArrayList<BluetoothDevice> getPairedDevices() {
        // Lists the bonded devices of the default adapter, turning Bluetooth on first when it is
        // off. An interrupted wait stops polling early, and the bonded set is still read even if
        // the adapter is not on yet.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        ArrayList<BluetoothDevice> btDevices = new ArrayList<>();

        // The adapter is switched on here if it was off. enable() only starts that, so the
        // bonded devices are read once it is on, after up to 5 s.
        if (!mBluetoothAdapter.isEnabled() && mBluetoothAdapter.enable()) {
            for (int i = 0; i < 50 && !mBluetoothAdapter.isEnabled(); i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        // If there are paired devices, add each one to the list
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                btDevices.add(device);
                Log.d("[Bluetooth]", "Paired device " + device.getName());
            }
        }

        return btDevices;
    }

    /**
     * Abre a porta de Comunicacao com o Pin-pad
     */
    @Override
    public final int open() {
        ConfigSerial cfgSerial = new ConfigSerial(context);
        String btaddress = cfgSerial.getPinAddress();

        // The address is read on every call. A null or empty one fails with -5 before the adapter
        // is touched.
        if (btaddress == null || btaddress.isEmpty()) {
            Logs.PP_Log("HW_iBlueToothOpen - XPLG_CONFIGERR");
            return -5;
        }

        // An already connected socket, whether from an earlier open or from listen, is left alone
        // and reported as -1.
        if ((mBluetoothSocket != null) && mBluetoothSocket.isConnected()) {
            Logs.PP_Log("HW_iBlueToothOpen - XPLG_ALREADYOPEN");
            return -1;
        }

        // This is the standard Serial Port Profile UUID, the service the pinpad must offer for the
        // RFCOMM connection.
        final UUID APP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();


        if (mBluetoothAdapter == null) {
            final String descricaoErro = "Bluetooth nao disponivel pare o equipamento";
            Logs.PP_Log(descricaoErro);
            return -9;
        }

        BluetoothDevice device;

        try {
            // getRemoteDevice rejects a malformed address with IllegalArgumentException, which
            // maps to the same -5 as a missing address.
            device = mBluetoothAdapter.getRemoteDevice(btaddress);
        } catch (IllegalArgumentException exception) {
            final String descricao = "Erro de configuracao bluetooth: " + exception.getMessage();
            Logs.PP_Log(descricao);
            return -5;
        }

        try {
            // Creating the socket does not connect it; connect below does that.
            mBluetoothSocket = device.createRfcommSocketToServiceRecord(APP_UUID);
        } catch (IOException exception) {
            final String descricao = "Erro ao criar socket bluetooth: " + exception.getMessage();
            Logs.PP_Log(descricao);
            return -82;
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        boolean conectado = mBluetoothSocket.isConnected();
        if (!conectado) {
            // Discovery is cancelled first because an active device inquiry slows down a
            // connection attempt.
            mBluetoothAdapter.cancelDiscovery();
            try {
                // connect blocks until the link is up or fails. Any exception, not only
                // IOException, is logged and ends in -82.
                mBluetoothSocket.connect();
                Logs.PP_Log("CONEXAO BLUETOOTH OK!!");
                conectado = true;
            } catch (Exception cE) {
                final String descricaoErro = "Erro ao conectar pinpad: " + cE.getMessage();
                Logs.PP_Log(descricaoErro);
                conectado = false;
            }

            if (conectado) {
                // Descarta dados pendentes no canal
                byte buffer[] = new byte[1000];
                int lidos;
                // Drains stale bytes. Each receive call polls for about 30 ms, and the loop
                // continues while it returns a positive count, stopping at the first -81 (nothing
                // arrived) or -82. For example, 1200 pending bytes could come back as reads of
                // 1000 and 200, and then -81 ends the drain.
                do {
                    lidos = receive(30, 1000, buffer);
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException InterE) {
                        break;
                    }
                } while (lidos > 0);
            }
        }

        // Only a successful connect in this call gives 0; the drain results do not change it.
        return conectado ? 0 : -82;
    }

    /**
     * Envia via bluetooth
     *
     * @param inBufferSize   Tamanho do Buffer de entrada
     * @param pBufferToWrite Buffer de entrada
     * @return Inteiro
     */
    @Override
    public final int transmit(int inBufferSize, byte[] pBufferToWrite) {
        final String exceptionMessage;
        // Same connection check as receive: no socket or a dropped one gives -82 without writing
        // anything.
        if (mBluetoothSocket == null || (!mBluetoothSocket.isConnected())) {
            exceptionMessage = "Dispositivo desconectado ao enviar";
            Logs.PP_Log(exceptionMessage);
            Log.d("POSPlugBT", "mBluetoothSocket == null || !mBluetoothSocket.isConnected()");
            return -82;
        }
        try {
            DataOutputStream out = new DataOutputStream(mBluetoothSocket.getOutputStream());
            // Writes the first inBufferSize bytes of the array, so inBufferSize must not exceed
            // the array length.
            out.write(pBufferToWrite, 0, inBufferSize);
        } catch (IOException exception) {
            exceptionMessage = "Erro ao enviar dados pro pinpad: " + exception.getMessage();
            Logs.PP_Log(exceptionMessage);
            Log.d("POSPlugBT", "TX: Error", exception);
            return -82;
        }
        return 0;
    }

    /**
     * Recebe dados do bluetooth
     *
     * @param uiTimeout_10 tempo de timeout
     * @param inBufferSize Tamanho do Buffer de entrada
     * @param pBufferRead  Buffer de Leitura
     * @return quantidade de bytes lidos ou codigo de erro
     */
    @Override
    public final int receive(long uiTimeout_10, int inBufferSize, byte[] pBufferRead) {
        // A negative timeout or a non-positive size is rejected with -8 before the socket is
        // checked.
        if ((uiTimeout_10 < 0) || (inBufferSize <= 0)) {
            return -8;
        }

        final String exceptionMessage;
        if (mBluetoothSocket == null || (!mBluetoothSocket.isConnected())) {
            exceptionMessage = "Dispositivo desconectado ao receber";
            Logs.PP_Log(exceptionMessage);
            Log.d("POSPlugBT", "mBluetoothSocket == null || !mBluetoothSocket.isConnected()");
            return -82;
        }

        // Starts internal timer
        final long deadline = System.currentTimeMillis() + uiTimeout_10;

        final DataInputStream in;
        try {
            in = new DataInputStream(mBluetoothSocket.getInputStream());
        } catch (IOException exception) {
            exceptionMessage = "ERRO em HW_iBlueToothRxBlk:" + exception.getMessage();
            Logs.PP_Log(exceptionMessage);
            Log.d("POSPlugBT", "RX: Error", exception);
            return -82;
        }

        do {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {}

            int available;
            try {
                available = in.available();
            } catch (IOException e) {
                // continue in a do-while jumps to the deadline check, so a failing available()
                // keeps polling only until the timeout.
                continue;
            }

            // Once any data is present the deadline no longer applies. The inner loop reads in
            // bursts until the stream goes quiet or the buffer is full.
            if (available > 0) {
                boolean bFirst = true;
                int cont = 0;
                // Example with inBufferSize 100: 10 waiting bytes are read on the first pass
                // without re-checking available. The 50 ms sleep lets 5 more arrive, and the
                // second pass reads them for a total of 15. After another 50 ms with nothing
                // available, 15 is returned.
                while (true) {
                    if (!bFirst) {
                        int count;
                        try {
                            count = in.available();
                        } catch (IOException e) {
                            final String descricao = "ERRO em HW_iBlueToothRxBlk #2:" + e.getMessage();
                            Logs.PP_Log(descricao);
                            Log.d("POSPlugBT", "RX: Error #2", e);
                            return -82;
                        }
                        // A quiet stream ends the read. -81 is returned here only if no bytes had
                        // been counted.
                        if (count <= 0) {
                            if (cont > 0) {
                                return cont;
                            }
                            return -81;
                        }
                    }

                    try {
                        // Each read fills from offset cont and asks only for the remaining space,
                        // so the bytes stay within inBufferSize.
                        cont += in.read(pBufferRead, cont, inBufferSize - cont);
                    } catch (IOException e) {
                        final String descricao = "Dispositivo desconectado ao receber: " + e.getMessage();
                        Logs.PP_Log(descricao);
                        Log.d("POSPlugBT", "RX: Error", e);
                        return -82;
                    }

                    // A full buffer returns at once even if more data is waiting; the rest stays
                    // in the stream for the next call.
                    if ((inBufferSize - cont) <= 0) {
                        return cont;
                    }

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {}

                    bFirst = false;
                }
            }
        } while (System.currentTimeMillis() <= deadline);

        return -81;
    }

    /**
     * Encerra o socket
     *
     * @return Inteiro
     */
    @Override
    public final int close() {
        // With no socket there is nothing to close, so a second call in a row also returns 0.
        if (mBluetoothSocket == null) {
            return 0;
        }

        try {
            // The field is cleared on success and on failure alike, so the next open builds a new
            // socket. Clearing it also ends the listen thread's wait loop.
            mBluetoothSocket.close();
            mBluetoothSocket = null;
        } catch (IOException bSE) {
            mBluetoothSocket = null;
            final String descricao = "Erro ao fechar socket bluetooth: " + bSE.getMessage();
            Logs.PP_Log(descricao);
            return -82;
        }

        // Reached only with a socket, and both open and listen set the adapter before any socket
        // exists, so it is non-null here.
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }

        return 0;
    }

    /**
     * Rotina que mantem o equipamento aberto para recebimento de dados
     *
     * @return Inteiro
     */
    @Override
    public final int listen() {
        // Caso ja exista um socket aberto, nao realiza nada
        if ((mBluetoothSocket != null) && mBluetoothSocket.isConnected()) {
            // Returns 0 at once when a connection exists. Otherwise it starts a background thread
            // and also returns 0 without waiting for a client.
            return 0;
        }

        final UUID APP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            return -9;
        }

        mBluetoothAdapter.cancelDiscovery();

        // Aguarda conexoes em uma thread que nunca termina
        final class ListenTask implements Runnable {
            @Override
            public final void run() {
                while (true) {
                    try {
                        // Each pass registers the RFCOMM service record under the Serial Port
                        // Profile UUID so the pinpad can connect in.
                        mBluetoothServerSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord("RFCOMM", APP_UUID);
                    } catch (IOException nse) {
                        final String descricao = "Nao foi possivel criar Bluetooth ServerSocket: " + nse.getMessage();
                        Logs.PP_Log(descricao);
                        nse.printStackTrace();
                        // No server socket on this pass: the next one comes after a pause.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException exception) {}
                        continue;
                    }

                    try {
                        // accept blocks this thread until a client connects. Closing the server
                        // socket afterwards means only one connection is served at a time.
                        mBluetoothSocket = mBluetoothServerSocket.accept(); // Accept the ingoing connection
                        mBluetoothServerSocket.close(); // Once we receive a connection, close the socket for further requests
                    } catch (IOException ioe) {
                        // The server socket and a dropped earlier connection are released, and the
                        // next pass comes after a pause.
                        try {
                            mBluetoothServerSocket.close();
                        } catch (IOException exception) {}
                        // close() here also clears mBluetoothSocket, so the check below sees no
                        // connection and the loop starts over after the pause.
                        close();
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException exception) {}
                    }

                    boolean conectado = mBluetoothSocket != null;
                    if (conectado) {
                        // Wait until socket is closed
                        while ((mBluetoothSocket != null) && mBluetoothSocket.isConnected()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException exception) {}
                        }
                    }
                }
            }
        }

        new Thread(new ListenTask()).start();
        return 0;
    }

}//End Class
