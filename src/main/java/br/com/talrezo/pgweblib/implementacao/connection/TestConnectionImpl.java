/*
 * Checks whether the device has a connected mobile-data network and, optionally, whether a TCP
 * connection to a given host:port succeeds. isMobileDataConnected polls the mobile network state
 * for up to ten seconds and calls isInternetAvailable once that network is up. Results come back
 * as int codes: 0 for success, -2 when mobile data is up but the socket test fails, and -1 for
 * every other outcome.
 */
package br.com.talrezo.pgweblib.implementacao.connection;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TestConnectionImpl {
    private Context context;
    private String TAG = "TestConnectionImpl";

    public TestConnectionImpl(Context context) {
        this.context = context;
    }

    /**
     * Expects 'host:port'; anything that does not split into exactly two parts returns false, for
     * example 'host:' or an IPv6 literal with several colons. A non-numeric port or a failed
     * connect is caught and logged, and also gives false.
     */
    private boolean isInternetAvailable(String porta) {
        Socket socket = new Socket();
        boolean isInternetAvailable = false;
        try {
            String[] porta_divide = porta.split(":");
            if(porta_divide.length != 2)
                return isInternetAvailable;
            InetSocketAddress socketAddress = new InetSocketAddress(porta_divide[0], Integer.parseInt(porta_divide[1]));
            int timeout = 1500; //1.5 segundos
            // Blocks for at most 1.5 seconds while waiting for the TCP connection to be made.
            socket.connect(socketAddress, timeout);
            isInternetAvailable = true;
        } catch (Exception e) {
            Log.e(TAG, "Erro ao realizar uma conexão com o servidor: ", e);
        } finally {
            // Runs on every path, including the early return for a malformed address, so the
            // socket is always closed.
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "Erro ao fechar o socket: ", e);
            }
        }
        return isInternetAvailable;
    }

    /**
     * Returns 0, -2 or -1; -1 covers a missing ConnectivityManager, no location permission, the
     * ten-second limit running out, and an interrupt.
     */
    public int isMobileDataConnected(String porta) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Log.d(TAG, "isMobileDataConnected");

        if (connectivityManager != null) {
            // Either the coarse or the fine location permission is enough; without both, the
            // method logs and returns -1 at once.
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                long tempoInicio = System.currentTimeMillis();
                // The deadline is 10 000 ms; with 100 ms sleeps between checks, this gives roughly
                // a hundred checks.
                long tempoLimite = tempoInicio + 10 * 1000;

                while (System.currentTimeMillis() < tempoLimite) {
                    // Only the mobile network type is queried, so a connected Wi-Fi network does
                    // not count.
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                    if (networkInfo != null && networkInfo.isConnected()) {
                        // Conexão móvel está conectada
                        Log.d(TAG, "isMobileDataConnected: Conexão móvel está conectada.");
                        // ':' means there is no address to test, so the mobile connection alone is
                        // reported as success; without this check, ':' would split into no parts
                        // and give -2.
                        if(porta.equals(":")) {
                            return 0;
                        }
                        if (isInternetAvailable(porta)) {
                            // A conexão com a internet está funcionando
                            return 0;
                        } else {
                            // A conexão com a internet não está funcionando
                            Log.d(TAG, "isMobileDataConnected: Não foi possível verificar a conexão com a internet.");
                            return -2;
                        }
                    }

                    // An interrupt ends the polling as not connected, with the interrupt flag kept
                    // for the caller.
                    try {
                        // Aguardar 100 milissegundos antes de verificar novamente
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            } else {
                Log.d(TAG, "isMobileDataConnected: Permissão de localização não concedida.");
            }
        } else {
            Log.d(TAG, "isMobileDataConnected: ConnectivityManager está nulo.");
        }

        // Conexão móvel não está conectada após o tempo limite
        Log.d(TAG, "isMobileDataConnected: Conexão móvel não está conectada.");
        return -1;
    }


}
