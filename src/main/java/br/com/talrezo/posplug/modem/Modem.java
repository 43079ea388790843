/*
 * Provides a static, POS_-style modem API over one shared CommConnection, which
 * inicializaModuloModem must create before any other call. Callers configure it tag by tag with
 * POS_iModemSet, open it with POS_iModemConnect, exchange bytes with POS_iModemTxBlk and
 * POS_iModemRxBlk, poll POS_iModemStatusEx for progress, and end with POS_iModemDisconnect, which
 * also clears most settings. Failures come back as negative codes, such as -8 for a rejected
 * value, -9 for an unsupported tag, -10 with no socket, -209 on a receive timeout and -213 on a
 * broken link.
 */
package br.com.talrezo.posplug.modem;

import android.content.Context;

import br.com.talrezo.posplug.logs.Logs;

import app.comm.CommConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class Modem {

    /**
     * Every method reads and changes this single instance, so the read buffer, streams and status
     * fields are shared by all callers.
     */
    public static CommConnection connection;

    public static void inicializaModuloModem(Context context) {
        inicializaModuloModem(context, "");
    }

    public static void inicializaModuloModem(Context context, String modemDir) {
        // Replaces any earlier connection object without disconnecting it.
        connection = new CommConnection(context, modemDir);
    }

    /**
     * Returns 0 when the tag's value is accepted, -8 when it is rejected (every break ends there),
     * -9 for a tag that is not handled, and -7 when the address for tag 12 cannot be built.
     */
    public static int POS_iModemSet(int tag, String value) {
        CommConnection conn = connection;
        switch (tag) {
            case 9: {
                Integer number;
                try {
                    number = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    number = null;
                }
                // Tag 9 sets the retry limit; 0, negatives and non-numbers are rejected.
                if (number != null && number >= 1) {
                    conn.maxRetries = number;
                    return 0;
                }
                break;
            }
            case 12: {
                if (CommConnection.logIf(value == null, "ENDERECO VAZIO!!!")
                        || CommConnection.logIf(value != null && !value.matches("(\\d{1,3}\\.){3}\\d{1,3}:\\d{1,5}"),
                        "ENDERECO INVALIDO: " + value)) {
                    break;
                }
                String[] parts = value.split(":");
                String host = parts[0];
                int port = Integer.parseInt(parts[1]);
                try {
                    InetAddress inetAddress = InetAddress.getByName(host);
                    conn.address = new InetSocketAddress(inetAddress, port);
                    return 0;
                } catch (Exception e) {
                    Logs.POS_Log("[Comm] Erro ao criar o endereco TCP/IP: " + e.getMessage());
                    return -7;
                }
            }
            case 13: {
                // Tag 13 adds to a list that is created on first use and set to null by
                // POS_iModemDisconnect; the same value given twice is added twice.
                if (conn.certificates == null) {
                    conn.certificates = new ArrayList<>();
                }
                // A value containing *.crt acts as a wildcard: with internal/ it returns -9, with
                // certif/ it adds every asset in the certif folder as certif/ plus the name, and
                // with neither it returns -8.
                if (value.contains("*.crt")) {
                    if (value.contains("internal/")) {
                        return -9;
                    }
                    if (value.contains("certif/")) {
                        // Add every certificate found in the assets folder
                        try {
                            String[] names = conn.context.getAssets().list("certif");
                            if (names == null || names.length <= 0) {
                                Logs.POS_Log("[Comm] Certificado nao encontrado!");
                                return -8;
                            }
                            for (String name : names) {
                                conn.certificates.add("certif/" + name);
                            }
                            return 0;
                        } catch (IOException e) {
                            Logs.POS_Log("[Comm] Erro acessando lista de certificados: " + e.getMessage());
                            return -8;
                        }
                    }
                    return -8;
                }
                // Any other value is stored as given, without checks.
                conn.certificates.add(value);
                return 0;
            }
            case 15:
                conn.host = value;
                return 0;
            case 16: {
                Integer number;
                try {
                    number = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    number = null;
                }
                // Tag 16 accepts ports 1 to 65535 and stores them in port, a field separate from
                // the address built by tag 12.
                if (number != null && number >= 1 && number <= 65535L) {
                    conn.port = number;
                    return 0;
                }
                break;
            }
            case 20: {
                Integer number;
                try {
                    number = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    number = null;
                }
                if (number != null && number >= 1) {
                    // Accepted, but the value is not stored
                    return 0;
                }
                break;
            }
            case 21: {
                Integer number;
                try {
                    number = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    number = null;
                }
                if (number == null) {
                    break;
                }
                // Any nonzero number turns host-name verification on: "0" turns it off, "2" turns it on.
                conn.verifyHost = number != 0;
                return 0;
            }
            // Tags 15, 24 and 25 store the value as given, null included.
            case 24:
                conn.clientCertPath = value;
                return 0;
            case 25:
                conn.clientKeyPath = value;
                return 0;
            default:
                return -9;
        }
        return -8;
    }

    /**
     * Passes the attempts and timeout to CommConnection.connect and returns its result unchanged.
     */
    public static int POS_iModemConnect(int tentativas, int timeout) {
        return connection.connect(tentativas, timeout);
    }

    /**
     * Sends tamanho bytes in one flushed write. A disconnected socket in state 8 returns -213
     * once and resets state. No socket, or any other disconnected state, returns -10.
     */
    public static int POS_iModemTxBlk(byte[] buffer, int tamanho) {
        CommConnection conn = connection;
        int socketState;
        if (conn.socket != null) {
            if (conn.socket.isConnected()) {
                socketState = 0;
            } else if (conn.state == 8) {
                conn.state = 0;
                socketState = -213;
            } else {
                socketState = -10;
            }
        } else {
            socketState = -10;
        }
        if (socketState != 0) {
            Logs.POS_Log("[Comm] POS_iModemTxBlk - ERRO - verifySocketState: " + socketState);
            return socketState;
        }
        try {
            // The output wrapper is created on the first send and reused for as long as
            // conn.output stays set.
            if (conn.output == null) {
                OutputStream outputStream = conn.socket.getOutputStream();
                conn.output = new DataOutputStream(outputStream);
            }
            // tamanho must not exceed buffer.length, or write throws IndexOutOfBoundsException,
            // which this catch does not handle.
            conn.output.write(buffer, 0, tamanho);
            conn.output.flush();
            return 0;
        } catch (IOException e) {
            Logs.POS_Log("[Comm] POS_iModemTxBlk - ERRO: " + e.getMessage());
            return -213;
        }
    }

    /**
     * Returns the number of bytes copied into buffer, at most tamanho, or a negative code: -10 or
     * -213 from the socket check, -209 when nothing arrives within timeout milliseconds, and -213
     * when the peer closes or reading fails. Bytes are served from conn.readBuffer, so one socket
     * read can satisfy several calls.
     */
    public static int POS_iModemRxBlk(int timeout, int tamanho, byte[] buffer) {
        CommConnection conn = connection;
        int socketState;
        // Same socket check as POS_iModemTxBlk: state 8 on an unconnected socket gives -213 once
        // and resets state.
        if (conn.socket != null) {
            if (conn.socket.isConnected()) {
                socketState = 0;
            } else if (conn.state == 8) {
                conn.state = 0;
                socketState = -213;
            } else {
                socketState = -10;
            }
        } else {
            socketState = -10;
        }
        if (socketState != 0) {
            Logs.POS_Log("[Comm] POS_iModemRxBlk - ERRO: " + socketState);
            return socketState;
        }
        // A zero timeout would block forever
        if (timeout == 0) {
            timeout = 1;
        }
        try {
            // The timeout is set even when buffered bytes will satisfy the call without touching
            // the socket.
            conn.socket.setSoTimeout(timeout);
        } catch (SocketException e) {
            Logs.POS_Log("[Comm] Erro ao setar timeout: " + e.getMessage());
            return -213;
        }
        int result = 0;
        // Refill the receive buffer only when everything in it was consumed
        if (conn.readBuffer.readPos >= conn.readBuffer.writePos) {
            try {
                if (conn.input == null) {
                    InputStream inputStream = conn.socket.getInputStream();
                    conn.input = new DataInputStream(inputStream);
                }
                // One read fills as much of the whole buffer array as has arrived, regardless of
                // tamanho.
                int read = conn.input.read(conn.readBuffer.data, 0, conn.readBuffer.data.length);
                result = read;
                if (read == -1) {
                    Logs.POS_Log("[Comm] POS_iModemRxBlk - Conexao derrubada!");
                    result = -213;
                }
            } catch (SocketTimeoutException e) {
                Logs.POS_Log("[Comm] POS_iModemRxBlk - TIMEOUT!");
                result = -209;
            } catch (IOException e) {
                Logs.POS_Log("[Comm] POS_iModemRxBlk - ERRO: " + e.getMessage());
                result = -213;
            }
            // Only a positive count replaces the buffer window; on errors the old positions stay
            // and nothing is copied.
            if (result > 0) {
                conn.readBuffer.readPos = 0;
                conn.readBuffer.writePos = result;
            }
        }
        if (result >= 0) {
            // Example: a read of 100 bytes with tamanho 40 returns 40 and leaves readPos at 40;
            // the next two calls return 40 and 20 without reading, and the call after that reads
            // the socket again.
            result = Math.min(tamanho, conn.readBuffer.writePos - conn.readBuffer.readPos);
            System.arraycopy(conn.readBuffer.data, conn.readBuffer.readPos, buffer, 0, result);
            conn.readBuffer.readPos += result;
        }
        return result;
    }

    /**
     * Fills requisicoes[0..2] with state, retry count and last state, so the array needs at least 3
     * slots. Always returns 0.
     */
    public static int POS_iModemStatusEx(int[] requisicoes) {
        CommConnection conn = connection;
        int type = conn.connType;
        // Types 5, 7 and 9 are the TLS types. A failed TLS setup (authFailed) is reported once as
        // -16 and then cleared.
        boolean tls = type == 5 || type == 7 || type == 9;
        if (tls && conn.authFailed) {
            conn.authFailed = false;
            requisicoes[0] = -16;
            requisicoes[1] = 0;
            requisicoes[2] = 0;
        } else if (!tls && conn.socket == null) {
            Logs.POS_Log("[Comm] Socket Null!");
            requisicoes[0] = 0;
            requisicoes[1] = 0;
            requisicoes[2] = 0;
        } else {
            requisicoes[1] = conn.retryCount;
            requisicoes[2] = conn.lastState;
            // State 7, and state 8 while connected, persist across polls. Any other state is
            // reported once, then reset together with the retry count and last state.
            if (conn.state == 7) {
                requisicoes[0] = conn.state;
            } else if (conn.state == 8) {
                if (conn.socket.isConnected()) {
                    requisicoes[0] = 8;
                } else {
                    // A dropped link in state 8 is reported once as -13 with last state 8; because
                    // state becomes 0, the next poll takes the reset branch below.
                    requisicoes[0] = -13;
                    conn.state = 0;
                    requisicoes[2] = 8;
                }
            } else {
                requisicoes[0] = conn.state;
                conn.state = 0;
                conn.lastState = 0;
                conn.retryCount = 0;
            }
        }
        return 0;
    }

    /**
     * Closes the socket and restores defaults: host verification on, one attempt, no address, host or
     * certificates. port is kept.
     */
    public static int POS_iModemDisconnect() {
        CommConnection conn = connection;
        // The fields below are reset whatever disconnect returns, and its result is passed back
        // unchanged.
        int result = conn.disconnect();
        conn.host = null;
        conn.verifyHost = true;
        conn.address = null;
        conn.clientCertPath = null;
        conn.clientKeyPath = null;
        conn.certificates = null;
        conn.maxRetries = 1;
        return result;
    }

}
