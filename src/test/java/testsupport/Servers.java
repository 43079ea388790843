/*
 * Provides the loopback peers and key material the tests use: a raw echo socket server, an HTTP or
 * HTTPS server that serves fixed bodies by path, and helpers that make certificates and
 * signatures. selfSigned makes a PKCS12 store with keytool, pem turns its certificate into text,
 * and http or trustedHttps serve with that key. The servers bind to port 0 on loopback, and tests
 * read the port they got from the returned object.
 */
package testsupport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Loopback servers the tests play the pinpad and the remote side with. */
public final class Servers {

    /**
     * Used for both the keystore and the key inside it.
     */
    public static final String PASS = "changeit";

    /** A pinpad that answers each block with the block itself, one thread per connection. */
    public static ServerSocket echo() throws Exception {
        // Port 0 takes a free port, with a backlog of 5.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // Once the socket is closed, accept throws, the exception is ignored, and the loop
            // ends.
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread echo = new Thread(() -> {
                        try (Socket c = s; InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
                            byte[] buf = new byte[4096];
                            // Echoes until the peer closes; read returns -1 then, and the loop
                            // also stops on 0.
                            for (int n; (n = in.read(buf)) > 0; ) {
                                out.write(buf, 0, n);
                            }
                        } catch (Exception ignored) {
                        }
                    });
                    // Daemon threads keep open connections from holding up JVM exit.
                    echo.setDaemon(true);
                    echo.start();
                } catch (Exception ignored) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return server;
    }

    /** A self-signed RSA key and certificate for 127.0.0.1, made with the JDK's keytool. */
    public static KeyStore selfSigned(File dir, String cn) throws Exception {
        File p12 = new File(dir, cn + ".p12");
        // A store with the same file name is reused, so keytool runs once per name and directory.
        if (!p12.exists()) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + cn,
                    "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", p12.getPath(),
                    "-storepass", PASS, "-keypass", PASS).redirectErrorStream(true).start();
            // The output is drained before waitFor, so a full output pipe cannot stall the
            // process.
            p.getInputStream().readAllBytes();
            p.waitFor();
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12)) {
            ks.load(in, PASS.toCharArray());
        }
        return ks;
    }

    public static String pem(KeyStore ks) throws Exception {
        // The DER certificate under alias "server" is base64 encoded in 64-character lines between
        // the PEM markers.
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(ks.getCertificate("server").getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    public static void write(File file, String text) throws Exception {
        // Missing parent folders are created first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers each path in responses with its body (status 200), others with 404; bodies posted are kept. */
    public static HttpServer http(KeyStore ks, Map<String, byte[]> responses, List<String> posted) throws Exception {
        HttpServer server;
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        // A null key store gives plain HTTP; otherwise the key is served over TLS.
        if (ks != null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASS.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", (HttpExchange ex) -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The request body is read in full before answering.
            ex.getRequestBody().transferTo(body);
            // Only non-empty bodies are recorded, as "path body".
            if (body.size() > 0) {
                posted.add(ex.getRequestURI().getPath() + " " + body.toString(StandardCharsets.UTF_8));
            }
            byte[] answer = responses.get(ex.getRequestURI().getPath());
            // The lookup uses the path without the query; a length of -1 sends no body, which is
            // used for 404 and for an empty 200.
            ex.sendResponseHeaders(answer == null ? 404 : 200, answer == null || answer.length == 0 ? -1 : answer.length);
            if (answer != null && answer.length > 0) {
                ex.getResponseBody().write(answer);
            }
            ex.close();
        });
        server.start();
        return server;
    }

    /** An HTTPS server answering path with 200, its certificate saved as CERTIFICADO.crt. */
    public static HttpServer trustedHttps(android.content.Context context, String path, List<String> posted)
            throws Exception {
        // The key store file name comes from the path with '/' replaced by '_', for example "/a/b"
        // gives "_a_b.p12".
        KeyStore ks = selfSigned(context.getCacheDir(), path.replace('/', '_'));
        // The PEM certificate goes to CERTIFICADO.crt in the files directory, where code under
        // test can load it as a trusted certificate.
        write(new File(context.getFilesDir(), "CERTIFICADO.crt"), pem(ks));
        return http(ks, java.util.Collections.singletonMap(path, new byte[0]), posted);
    }

    /** Signs data with a new EC key (SHA512withECDSA), written to dir as pubkey.pem. */
    public static byte[] signWithNewKey(File dir, byte[] data) throws Exception {
        java.security.KeyPairGenerator gen = java.security.KeyPairGenerator.getInstance("EC");
        // Uses a 256-bit EC key; a new key pair is made on every call.
        gen.initialize(256);
        java.security.KeyPair pair = gen.generateKeyPair();
        java.security.Signature signer = java.security.Signature.getInstance("SHA512withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(data);
        // The public key is written in its X.509 encoding as PEM, so the signature returned can be
        // checked with it.
        write(new File(dir, "pubkey.pem"), "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(pair.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n");
        return signer.sign();
    }

    public static String url(HttpServer server) {
        // The scheme follows the server's type, and the host is always 127.0.0.1.
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
    }
}
