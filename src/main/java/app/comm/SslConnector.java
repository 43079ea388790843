/*
 * Builds a TLS socket factory that trusts only certificates read from app assets or internal
 * files, and records a SHA-256 public-key pin for each one. setup must succeed first, since it
 * fills socketFactory and pins; the connect task then creates socket from that factory and calls
 * enableTls12, connectSsl and validatePins in that order, then logCertChain once pins match. When
 * both a client certificate path and a client key path are given, the nested MutualAuthConfig adds
 * a key manager so the handshake presents that certificate. Failures are logged and reported as
 * false rather than thrown, except that connectSsl passes IOException up.
 */
package app.comm;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import br.com.talrezo.posplug.logs.Logs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.security.cert.X509Certificate;

public final class SslConnector {

    /**
     * Created by the caller from socketFactory; enableTls12 and connectSsl both act on it and
     * assume it is set.
     */
    public volatile SSLSocket socket;

    /**
     * Null until setup reaches its last step.
     */
    public volatile SSLSocketFactory socketFactory;

    /**
     * Entries are "sha256/" plus the Base64 of the SHA-256 of the encoded public key. NO_WRAP
     * keeps out the trailing newline, so pins built here and in validatePins compare
     * equal.
     */
    public final HashSet<String> pins = new HashSet<>();

    /**
     * Folder under the app files directory used by openCertStream; null or empty means internal
     * files are opened by name directly.
     */
    public String storageDir;

    /**
     * Logs subject and issuer for each entry of the peer chain, index 0 being the peer's own
     * certificate; throws SSLPeerUnverifiedException if the peer wasn't authenticated.
     */
    public static void logCertChain(SSLSession session) throws SSLPeerUnverifiedException {
        X509Certificate[] peerCertificateChain = session.getPeerCertificateChain();
        for (int i = 0; i < peerCertificateChain.length; i++) {
            Logs.POS_Log(String.format("[CommSSL] Subject[%d]: %s", i, peerCertificateChain[i].getSubjectDN()));
            Logs.POS_Log(String.format("[CommSSL] Emissor[%d]: %s", i, peerCertificateChain[i].getIssuerDN()));
        }
    }

    /**
     * Returns true only when at least one valid trusted certificate loaded, client authentication
     * loaded if asked for, and the factory was built. Files that fail to load are logged and
     * skipped, so one bad path doesn't stop the others; an empty list, or one whose certificates
     * are all expired, gives false. The trust store starts empty, so the platform's default CAs
     * aren't trusted.
     */
    public final boolean setup(Context context, ArrayList<String> certificatePaths, String clientCertPath, String clientKeyPath, String storagePath) {
        this.storageDir = storagePath;

        if (certificatePaths == null) {
            return false;
        }

        KeyStore trustStore;
        try {
            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty store; setCertificateEntry would throw on an
            // unloaded one.
            trustStore.load(null, null);
        } catch (Exception e) {
            Logs.POS_Log("[CommSSL] Error on Key Store Creation: " + e.getMessage());
            trustStore = null;
        }

        if (trustStore == null) {
            return false;
        }

        int certCount = 0;

        for (String certPath : certificatePaths) {
            try {
                ArrayList<Certificate> certificates = loadCertificates(context, certPath);
                if (certificates.isEmpty()) {
                    continue;
                }

                for (Certificate cert : certificates) {
                    // certCount runs across all files, so aliases stay unique: two files with two
                    // certificates each give certif0 to certif3.
                    String alias = "certif" + certCount;
                    trustStore.setCertificateEntry(alias, cert);
                    Logs.POS_Log("[CommSSL] Certificate Alias: " + alias);
                    // Every trusted certificate also becomes a pin, so validatePins accepts any
                    // chain holding one of these keys.
                    addPin(cert);
                    certCount++;
                }
            } catch (Exception e) {
                Logs.POS_Log("[CommSSL] Error on Certificate[" + certPath + "] Generation: " + e.getMessage());
            }
        }

        if (certCount == 0) {
            return false;
        }

        MutualAuthConfig mutualAuth = new MutualAuthConfig(context, clientCertPath, clientKeyPath);
        // Returns true with no key manager when either client path is missing, so mutual
        // authentication is optional.
        if (!mutualAuth.loadClientAuth()) {
            return false;
        }

        try {
            KeyManagerFactory keyManagerFactory = mutualAuth.keyManagerFactory;
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers make the context present no client certificate; a null
            // SecureRandom uses the default source.
            KeyManager[] keyManagers = null;
            if (keyManagerFactory != null) {
                keyManagers = keyManagerFactory.getKeyManagers();
            }
            sslContext.init(keyManagers, trustManagerFactory.getTrustManagers(), null);
            this.socketFactory = sslContext.getSocketFactory();
            return true;
        } catch (Exception e) {
            Logs.POS_Log("[CommSSL] Error on creating SSL Socket Factory: " + e.getMessage());
            return false;
        }
    }

    /**
     * A single file can hold several certificates; each is kept only if valid at the current time,
     * so expired or not-yet-valid ones are dropped with a log line. Open and parse errors are
     * caught as well, returning whatever was collected, possibly nothing; only a missing X.509
     * factory throws.
     */
    public final ArrayList<Certificate> loadCertificates(Context context, String certPath) throws CertificateException {
        Logs.POS_Log("[CommSSL] Generate Certificate: " + certPath);
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        ArrayList<Certificate> validCertificates = new ArrayList<>();

        try (InputStream inputStream = openCertStream(context, certPath)) {
            for (Certificate cert : certificateFactory.generateCertificates(inputStream)) {
                try {
                    // Re-parses the encoded bytes with the javax.security.cert type only to call
                    // checkValidity, which throws for a certificate outside its validity window.
                    X509Certificate.getInstance(cert.getEncoded()).checkValidity();
                    validCertificates.add(cert);
                } catch (Exception e) {
                    Logs.POS_Log("[CommSSL] Invalid Certificate: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Logs.POS_Log("[CommSSL] Generate Certificate Exception: " + e.getMessage());
        }

        return validCertificates;
    }

    /**
     * Paths containing "internal/" are read from the app's private files, and everything else from
     * assets. The part after the first slash is kept: with storageDir "certs", "internal/ca.pem"
     * opens filesDir + "/certs/ca.pem"; without a storageDir it opens "ca.pem" through
     * openFileInput.
     */
    public final InputStream openCertStream(Context context, String certPath) throws IOException {
        if (certPath.contains("internal/")) {
            String internalPath = certPath.substring(certPath.indexOf('/') + 1);
            if ((this.storageDir != null) && !this.storageDir.isEmpty()) {
                String storageDirPath = this.storageDir + File.separator + internalPath;
                return new FileInputStream(new File(context.getFilesDir().getPath() + "/" + storageDirPath));
            } else {
                return context.openFileInput(internalPath);
            }
        }
        return context.getAssets().open(certPath);
    }

    /**
     * Hashes the DER-encoded public key, not the whole certificate, so a reissued certificate with
     * the same key keeps its pin, and the set stores each pin once. A hashing error is logged and
     * the certificate stays in the trust store without a pin.
     */
    public final void addPin(Certificate certificate) {
        try {
            byte[] hashBytes = MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded());
            String pin = "sha256/" + Base64.encodeToString(hashBytes, Base64.NO_WRAP);
            pins.add(pin);
            Logs.POS_Log("[CommSSL] Pin added from bundle: " + pin);
        } catch (Exception e) {
            Logs.POS_Log("[CommSSL] Error generating pin: " + e.getMessage());
        }
    }
    /**
     * Holds the client key material for one setup call; keyManagerFactory stays null unless
     * loadClientAuth succeeds with both paths.
     */
    public final class MutualAuthConfig {
        public final Context context;
        public final String certPath;
        public final String keyPath;
        public KeyManagerFactory keyManagerFactory;
        public final SslConnector connector;

        public MutualAuthConfig(Context context, String clientCertPath, String clientKeyPath) {
            this.connector = SslConnector.this;
            this.keyManagerFactory = null;
            this.context = context;
            this.certPath = clientCertPath;
            this.keyPath = clientKeyPath;
        }
        public final boolean loadClientAuth() {
            // Both paths must be non-empty to turn on mutual authentication; otherwise the method
            // returns true at the end without touching keyManagerFactory.
            if ((this.certPath != null) && !this.certPath.isEmpty() && (this.keyPath != null) && !this.keyPath.isEmpty()) {
                Logs.POS_Log("[CommSSL] Mutual Authentication!");
                Logs.POS_Log("[CommSSL] SSL_CertCliPath =[" + this.certPath + "]");
                Logs.POS_Log("[CommSSL] SSL_PriKeyCliPath =[" + this.keyPath + "]");
                try {
                    byte[] keyBytes = this.readBytes(this.context, this.keyPath);
                    // The key file must hold raw PKCS#8 bytes of an RSA key; PEM text or a key of
                    // another algorithm throws, which returns false.
                    RSAPrivateKey privateKey = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
                    // The client chain goes through the same validity filter as trusted
                    // certificates, so an expired client certificate means false.
                    ArrayList<Certificate> clientCertificates = this.connector.loadCertificates(this.context, this.certPath);
                    if (clientCertificates.isEmpty()) {
                        return false;
                    }

                    Certificate[] certificateChain = clientCertificates.toArray(new Certificate[0]);
                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    keyStore.load(null, null);
                    // The key entry takes a null password, matching the null passed to
                    // keyManagerFactory.init below.
                    keyStore.setKeyEntry("CliCert", privateKey, null, certificateChain);

                    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    keyManagerFactory.init(keyStore, null);
                    this.keyManagerFactory = keyManagerFactory;
                    Logs.POS_Log("[CommSSL] Mutual Authentication enabled");
                    return true;
                } catch (Exception e) {
                    Logs.POS_Log("[CommSSL] Error on Cli Certificate[" + this.certPath + "] Generation: " + e.getMessage());
                    return false;
                }
            }
            return true;
        }
        /**
         * Reads the whole file through openCertStream in 4096-byte chunks, so key paths follow the
         * same assets-or-internal rule as certificates.
         */
        public final byte[] readBytes(Context context, String assetPath) throws IOException {
            InputStream inputStream = this.connector.openCertStream(context, assetPath);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            byte[] certBytes = outputStream.toByteArray();
            int extraRead = inputStream.read(certBytes);
            Log.d("CommSSL", "Cert bytes " + extraRead);
            inputStream.close();
            return certBytes;
        }
    }

    /**
     * Passes when any certificate in the peer chain, whether leaf, intermediate or root, has a
     * public key matching any stored pin. digest() resets the MessageDigest after each call, so
     * one instance serves the whole chain. An unverified peer or a hashing error is caught and
     * counts as failure.
     */
    public final boolean validatePins(SSLSession session) {
        try {
            Certificate[] certificates = session.getPeerCertificates();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            for (Certificate certificate : certificates) {
                byte[] hashBytes = digest.digest(certificate.getPublicKey().getEncoded());
                // Built the same way as in addPin, so equal keys give equal strings.
                String serverPin = "sha256/" + Base64.encodeToString(hashBytes, Base64.NO_WRAP);

                Logs.POS_Log("[CommSSL] Server Pin: " + serverPin);

                for (String clientPin : pins) {
                    if (serverPin.equals(clientPin)) {
                        Logs.POS_Log("[CommSSL] Pin validation OK");
                        return true;
                    }
                }
            }

            Logs.POS_Log("[CommSSL] Pin validation FAILED");
            return false;
        } catch (Exception e) {
            Logs.POS_Log("[CommSSL] Pin validation error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Narrows the socket to TLSv1.2 alone, dropping every other supported version; returns false
     * when TLSv1.2 isn't supported or the call throws. On API 22 and below, connectSsl replaces
     * this list afterwards.
     */
    public final boolean enableTls12() {
        try {
            String[] supportedProtocols = socket.getSupportedProtocols();
            Logs.POS_Log("[CommSSL] Supported Protocols: " + Arrays.toString(supportedProtocols));

            ArrayList<String> enabledProtocols = new ArrayList<>();
            for (String protocol : supportedProtocols) {
                if (protocol.equals("TLSv1.2")) {
                    enabledProtocols.add(protocol);
                }
            }

            if (enabledProtocols.isEmpty()) {
                Logs.POS_Log("[CommSSL] Nenhum protocolo suportado");
                return false;
            }

            String[] protocolsArray = enabledProtocols.toArray(new String[0]);
            Logs.POS_Log("[CommSSL] Enabled Protocols: " + Arrays.toString(protocolsArray));
            socket.setEnabledProtocols(protocolsArray);
            return true;
        } catch (Exception e) {
            Logs.POS_Log("[CommSSL] setProtocols ERROR: " + Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Registers the handshake logger, adjusts older platforms, then connects within timeout and
     * runs the handshake at once, so trust-store or protocol failures surface here as IOException
     * before the caller reads the session.
     */
    public final void connectSsl(InetSocketAddress address, int timeout) throws IOException {
        // getHostName may do a reverse lookup when the address was built from a literal IP.
        String hostName = address.getHostName();
        Logs.POS_Log(String.format("[CommSSL] Conectando com o host (%s), IP (%s:%d)", hostName, address.getAddress().getHostAddress(), address.getPort()));

        this.socket.addHandshakeCompletedListener(new HandshakeLogger());
        SSLSocket sslSocket = this.socket;
        if (sslSocket != null) {
            try {
                // Only on API 22 and below: sets three protocol versions and three cipher suites,
                // and calls setHostname by reflection to send the server name. Any failure here is
                // logged and the connect goes ahead without these settings.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    sslSocket.setEnabledProtocols(new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"});
                    sslSocket.setEnabledCipherSuites(new String[]{"TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"});
                    sslSocket.getClass().getMethod("setHostname", String.class).invoke(sslSocket, hostName);
                }
            } catch (Exception e) {
                Log.e("CommSSL", "Falha ao configurar SNI", e);
            }
        }
        this.socket.connect(address, timeout);
        this.socket.startHandshake();
    }
}
