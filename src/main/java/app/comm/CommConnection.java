/*
 * Opens a TCP or TLS client socket in the background and records progress in volatile fields so
 * other threads can read it. connect validates the type and timeout, resolves host and port once
 * into address, then scheduleConnectTask submits a ConnectTask to a single-thread executor; the
 * call returns 0 before any connection exists. ConnectTask retries failed attempts up to
 * maxRetries, stores the outcome in state and, on success, sets socket and a fresh readBuffer.
 * disconnect cancels the task and closes streams and socket, and connect calls it first, so each
 * connect starts from a reset state.
 */
package app.comm;

import android.content.Context;

import br.com.talrezo.posplug.logs.Logs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public final class CommConnection {

    /**
     * Logs the message with a "[Comm] " prefix only when condition holds and message isn't null,
     * then returns condition unchanged so the call can sit inside an if test, as connect does for
     * an empty host.
     */
    public static boolean logIf(boolean condition, String message) {
        if (condition && (message != null)) {
            Logs.POS_Log("[Comm] " + message);
        }
        return condition;
    }

    /**
     * Returns 0, or -213 when closing the socket throws; stream close failures are only printed
     * and don't change the result. The pending task is cancelled under the same lock
     * scheduleConnectTask holds, so a new task can't be submitted between the check and the clear.
     */
    public final int disconnect() {
        int result;
        synchronized (this) {
            Future<?> pendingTask = this.pendingTask;
            if (pendingTask != null && !pendingTask.isDone()) {
                // cancel(true) interrupts the executor thread; ConnectTask checks the interrupt
                // flag at the top of each attempt and during its retry sleep, and returns.
                this.pendingTask.cancel(true);
            }
            this.pendingTask = null;
        }

        DataOutputStream dataOutputStream = this.output;
        if (dataOutputStream != null) {
            try {
                dataOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        DataInputStream dataInputStream = this.input;
        if (dataInputStream != null) {
            try {
                dataInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            if (this.socket != null && !this.socket.isClosed()) {
                this.socket.close();
            }
            result = 0;
        } catch (IOException e) {
            Logs.POS_Log("[Comm] Erro na desconexao do Socket: " + e.getMessage());
            result = -213;
        }
        // Every field tied to one connection is reset, but address is kept, so a later connect
        // reuses the earlier resolved address even if host or port have changed since.
        this.retryCount = 0;
        this.state = 0;
        this.lastState = 0;
        this.authFailed = false;
        this.sslConnector = null;
        this.output = null;
        this.input = null;
        this.socket = null;
        return result;
    }

    /**
     * Sets state to 7 before submitting, so readers see the same value ConnectTask sets at each
     * attempt even before the executor starts it. Any unfinished earlier task is cancelled first;
     * with the single-thread executor, the new task runs only once the old one has returned.
     */
    public final synchronized void scheduleConnectTask() {
        this.state = 7;
        Future<?> future = this.pendingTask;
        if (future != null && !future.isDone()) {
            this.pendingTask.cancel(true);
        }
        this.pendingTask = this.executor.submit(() -> {
            new ConnectTask().run();
        });
    }

    /**
     * Fixed 4096-byte buffer with separate read and write positions, both starting at 0;
     * ConnectTask replaces it with a new one on each successful connect, discarding any bytes from
     * the previous connection.
     */
    public static final class ReadBuffer {
        public final byte[] data;

        public int readPos;

        public int writePos;

        public ReadBuffer() {
            this.data = new byte[4096];
            this.readPos = 0;
            this.writePos = 0;
        }
    }

    /**
     * Runs on the executor thread and makes up to maxRetries attempts; only -13 (plain TCP
     * failure) and -17 (any TLS step failing) are retried. For example, with maxRetries 3 and an
     * unreachable host, attempt 0 fails, then attempts 1 and 2 each bump retryCount and sleep 100
     * ms first, and after the third -13 the loop ends with state -13 and the exhausted-attempts
     * log. A TLS setup failure gives -16 and stops at once.
     */
    public final class ConnectTask implements Runnable {
        public final CommConnection connection;

        @Override
        public final void run() {
            int attempt = 0;
            while (attempt < this.connection.maxRetries) {
                // lastState keeps the result of the previous attempt, or the value before the task
                // began, while state shows 7 for the attempt in progress.
                this.connection.lastState = this.connection.state;
                this.connection.state = 7;

                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                if (attempt > 0) {
                    // retryCount counts retries, not attempts, and is cleared only by disconnect.
                    this.connection.retryCount++;

                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }

                int connType = this.connection.connType;
                // Must match the TLS types accepted by connect; 4, 6 and 8 take the plain socket
                // branch.
                boolean sslTypeFound = connType == 5 || connType == 7 || connType == 9;
                int result;

                if (sslTypeFound) {
                    // A new connector is built and set up on every attempt, so trust material and
                    // pins are reloaded on each retry.
                    SslConnector sslConnector = new SslConnector();

                    this.connection.sslConnector = sslConnector;

                    if (!this.connection.sslConnector.setup(this.connection.context, this.connection.certificates, this.connection.clientCertPath, this.connection.clientKeyPath, this.connection.certBundle)) {
                        this.connection.authFailed = true;
                        // -16 isn't in the retry set, so a setup failure ends the task after the
                        // first attempt.
                        result = -16;
                    } else {
                        InetSocketAddress address = this.connection.address;
                        int timeoutMs = this.connection.timeoutMs;
                        boolean verifyHost = this.connection.verifyHost;
                        // -17 stays as the result unless every step passes, so an unresolved
                        // address, a socket creation error, no TLSv1.2, a failed handshake, a pin
                        // mismatch or a hostname mismatch all end here as a retryable failure.
                        int sslResult = -17;
                        if (!address.isUnresolved()) {
                            try {
                                sslConnector.socket = (SSLSocket) sslConnector.socketFactory.createSocket();
                                sslConnector.socket.setSoTimeout(timeoutMs);
                                if (sslConnector.enableTls12()) {
                                    try {
                                        sslConnector.connectSsl(address, timeoutMs);
                                        SSLSession session = sslConnector.socket.getSession();
                                        // Pins are checked after the handshake, so the peer has
                                        // already passed the trust store built in setup; the pin
                                        // test is an extra match against the loaded certificates'
                                        // keys.
                                        if (sslConnector.validatePins(session)) {
                                            SslConnector.logCertChain(session);
                                            boolean verifyOk = true;
                                            // Hostname checking uses the platform default verifier
                                            // against the host name from address; when verifyHost
                                            // is false or no default verifier exists, the pins
                                            // alone decide.
                                            if (verifyHost) {
                                                final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                                                if (hostnameVerifier != null) {
                                                    Logs.POS_Log("[CommSSL] Validando o nome...");
                                                    verifyOk = hostnameVerifier.verify(address.getHostName(), session);
                                                    if (!verifyOk) {
                                                        Logs.POS_Log("[CommSSL] Erro na validacao do Host! [" + session.getPeerPrincipal() + "]");
                                                    }
                                                }
                                            }
                                            if (verifyOk) {
                                                Logs.POS_Log("[CommSSL] Conexao SSL OK!");
                                                sslResult = 8;
                                            }
                                        } else {
                                            Logs.POS_Log("[CommSSL] Certificate pinning FAILED");
                                            sslConnector.socket.close();
                                        }
                                    } catch (IOException e) {
                                        Logs.POS_Log("[CommSSL] FALHA na conexao SSL:" + e.getMessage());
                                        try {
                                            sslConnector.socket.close();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                Logs.POS_Log("[CommSSL] Error creating SSL socket: " + e.getMessage());
                            }
                        }
                        if (sslResult == 8) {
                            // The connection socket is set only on success; on failure it keeps
                            // its previous value, which is null after disconnect.
                            this.connection.socket = this.connection.sslConnector.socket;
                        }
                        result = sslResult;
                    }
                } else {
                    try {
                        // A new plain socket is stored before connecting, so on failure the same
                        // field is closed below and left holding the closed socket.
                        this.connection.socket = new Socket();
                        Logs.POS_Log("[Comm] Iniciando conexao do socket -> Addr: " + this.connection.address.getAddress().toString() + " Tout: " + this.connection.timeoutMs);
                        // Options are set before connect; setSoTimeout after connect then bounds
                        // each blocking read by the same timeoutMs used for the connect.
                        this.connection.socket.setTcpNoDelay(true);
                        this.connection.socket.setKeepAlive(true);
                        this.connection.socket.setReuseAddress(true);
                        this.connection.socket.connect(this.connection.address, this.connection.timeoutMs);
                        this.connection.socket.setSoTimeout(this.connection.timeoutMs);
                        Logs.POS_Log("[Comm] Socket Conectado!");
                        result = 8;
                    } catch (Exception e) {
                        Logs.POS_Log("[Comm] FALHA na conexao TCP/IP:" + e.getMessage());
                        try {
                            this.connection.socket.close();
                        } catch (Exception closeError) {
                            e.printStackTrace();
                        }
                        result = -13;
                    }
                }

                // state ends as the last attempt's code: 8 after a connect, otherwise -16, -13 or
                // -17.
                this.connection.state = result;
                // Connection failures are retried; any other outcome ends the task
                if (result == -17 || result == -13) {
                    attempt++;
                    continue;
                }
                // Only a successful connect resets the read buffer.
                if (result == 8) {
                    this.connection.readBuffer = new ReadBuffer();
                }

                return;
            }

            Logs.POS_Log("[Comm] Esgotadas tentativas de conexao!");
        }

        public ConnectTask() {
            this.connection = CommConnection.this;
        }
    }

    /**
     * Returns 0 once the connect task is queued, not when the socket is up; state later shows 8 on
     * success. disconnect runs before the argument checks, so even a rejected call tears down the
     * current connection. Example: connect(5, 30) picks the TLS path with timeoutMs 30000, while
     * connect(3, 30) or connect(4, 0) returns -8.
     */
    public final int connect(int type, int timeoutSeconds) {
        boolean typeValid;
        disconnect();
        if (type == 6 || type == 4 || type == 8) {
            typeValid = true;
        } else if (type == 5 || type == 7 || type == 9) {
            typeValid = true;
        } else {
            typeValid = false;
        }
        if (!typeValid || timeoutSeconds <= 0) {
            return -8;
        }
        this.connType = type;
        // A timeoutSeconds above 2147483 overflows the int product.
        this.timeoutMs = timeoutSeconds * 1000;
        int result = 0;
        // Resolution happens only while address is null, which disconnect doesn't change. It runs
        // on the caller's thread, not the executor. An empty or null host gives -5 and a failed
        // lookup gives -7, both without scheduling a task.
        if (this.address == null) {
            String hostName = this.host;
            if (logIf(hostName == null || hostName.isEmpty(), "HostName is Empty!")) {
                result = -5;
            } else {
                int portNumber = this.port;
                try {
                    this.address = new InetSocketAddress(InetAddress.getByName(hostName), portNumber);
                } catch (Exception e) {
                    Logs.POS_Log("[Comm] Erro ao criar o endereco TCP/IP: " + e.getMessage());
                    result = -7;
                }
            }
        }
        if (result != 0) {
            return result;
        }
        scheduleConnectTask();
        return 0;
    }

    public String host = null;

    public int port;

    /**
     * One of 4 to 9 once connect accepts it; 5, 7 and 9 select TLS.
     */
    public int connType;

    /**
     * Milliseconds, used both as the connect timeout and as the socket read timeout.
     */
    public int timeoutMs;

    /**
     * One thread, so at most one ConnectTask runs at a time.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Read and replaced only while holding this, in disconnect and scheduleConnectTask.
     */
    public Future<?> pendingTask;

    /**
     * Written by the connect task and read from other threads, hence volatile: 0 after disconnect,
     * 7 while an attempt runs, then the attempt's result code.
     */
    public volatile int state = 0;

    public volatile int lastState = 0;

    public volatile int retryCount = 0;

    /**
     * Total attempts, not extra retries: the default 1 gives a single try with no sleep.
     */
    public int maxRetries = 1;

    /**
     * Set when SslConnector.setup fails and cleared by disconnect.
     */
    public boolean authFailed = false;

    /**
     * When true, TLS connections also check the host name against the peer session.
     */
    public boolean verifyHost = true;

    public final Context context;

    /**
     * Set by the connect task after a TLS success, or at the start of each plain TCP attempt, and
     * cleared by disconnect.
     */
    public volatile Socket socket = null;

    public InetSocketAddress address = null;

    public DataOutputStream output = null;

    public DataInputStream input = null;

    public ReadBuffer readBuffer = null;

    public SslConnector sslConnector = null;

    /**
     * Asset or internal paths of trusted certificates; null makes every TLS attempt fail with -16.
     */
    public ArrayList<String> certificates = null;

    /**
     * Both client paths must be non-empty for mutual TLS; otherwise the TLS connection presents no
     * client certificate.
     */
    public String clientCertPath = null;

    public String clientKeyPath = null;

    /**
     * Passed to SslConnector.setup as the storage directory for paths containing "internal/".
     */
    public final String certBundle;

    public CommConnection(Context context, String certBundle) {
        this.context = context;
        this.certBundle = certBundle;
    }
}
