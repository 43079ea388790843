/*
 * Tests Certificado's two downloads and its signature check. obtemCertificados and obtemAssinatura
 * fetch certlist.txt and assinaturalist.sig from a base URL and report failures in erro. verifyKey
 * checks the temporary list against its signature, using the pubkey.pem in the directory given to
 * the constructor. On success it leaves the final files in place of the temporary ones.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia.certificado;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import testsupport.Servers;

/** Certificate list and signature download, and their ECDSA check with promotion. */
@RunWith(RobolectricTestRunner.class)
public class CertificadoTest {

    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void downloadsListAndSignatureWithStatusCodes() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        files.put("/certlist.txt", "lista".getBytes());
        // The server is given the map itself, and the later put is served by the same server.
        HttpServer server = Servers.http(null, files, new ArrayList<>());
        try {
            Certificado certificado = new Certificado(context, "");
            CertificadoResponse list = certificado.obtemCertificados(Servers.url(server));
            // Success is erro 0, with the list returned as text.
            assertEquals(0, list.erro);
            assertEquals("lista", list.certificados);
            AssinaturaResponse signature = certificado.obtemAssinatura(Servers.url(server));
            // A missing file gives the HTTP status as erro and a null signature.
            assertEquals(404, signature.erro);
            assertNull(signature.assinatura);
            files.put("/assinaturalist.sig", new byte[]{1, 2});
            assertArrayEquals(new byte[]{1, 2}, certificado.obtemAssinatura(Servers.url(server)).assinatura);
            // A URL with no scheme gives -2 for both downloads.
            assertEquals(-2, certificado.obtemCertificados("sem-url").erro);
            assertEquals(-2, certificado.obtemAssinatura("sem-url").erro);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void verifiesTheSignatureAndPromotesTheFiles() throws Exception {
        File dir = new File(context.getFilesDir(), "pgweb");
        // Writes pubkey.pem into dir and returns a valid signature over "certificados".
        byte[] signature = Servers.signWithNewKey(dir, "certificados".getBytes());
        Servers.write(new File(dir, "CERTIFICADOTEMP.crt"), "certificados");
        // A two-byte signature that cannot verify makes verifyKey return 0.
        Files.write(new File(dir, "CERTSIGTEMP.sig").toPath(), new byte[]{0x30, 0x00});
        Certificado certificado = new Certificado(context, "pgweb");
        assertEquals(0, certificado.verifyKey());

        Files.write(new File(dir, "CERTSIGTEMP.sig").toPath(), signature);
        File key = new File(dir, "pubkey.pem");
        String pem = new String(Files.readAllBytes(key.toPath()));
        // A PEM without its end line also fails with 0.
        Servers.write(key, pem.replace("-----END PUBLIC KEY-----", ""));
        assertEquals(0, certificado.verifyKey());

        Servers.write(key, pem);
        // The intact key verifies with 1. The temporary list is then replaced by CERTIFICADO.crt
        // and CERTSIG.sig.
        assertEquals(1, certificado.verifyKey());
        assertTrue(new File(dir, "CERTIFICADO.crt").exists());
        assertTrue(new File(dir, "CERTSIG.sig").exists());
        assertFalse(new File(dir, "CERTIFICADOTEMP.crt").exists());
    }
}
