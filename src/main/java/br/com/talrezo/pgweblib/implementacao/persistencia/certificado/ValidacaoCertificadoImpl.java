/*
 * Verifies that a downloaded certificate list was signed by the holder of a locally stored EC
 * public key. verificaChaveECDSA reads three files from one directory: the signature, the list,
 * and a PEM key. It checks the signature with SHA512withECDSA and returns 1 or 0. Only after a
 * successful check does it rename the temporary signature and list to their permanent names.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia.certificado;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class ValidacaoCertificadoImpl {

    private final String TAG = "ValidacaoCertificado";

    private Context context;
    private String nomeDiretorio;
    MessageDigest sha512;
    KeyFactory keyFactory;

    /**
     * context and directory are set before the algorithm lookups, so they stay set even if a
     * lookup fails and is only printed.
     */
    public ValidacaoCertificadoImpl(Context context, String nomeDiretorio) {

        try{

            this.context = context;
            this.nomeDiretorio = nomeDiretorio;
            this.sha512 = MessageDigest.getInstance("SHA-512");
            this.keyFactory = KeyFactory.getInstance("EC");

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Sizes the buffer from the file's length; a missing file throws, which the caller turns into
     * 0.
     */
    private byte[] readFile(File file) throws IOException {

        FileInputStream fis = new FileInputStream(file);
        byte[] arquivo = new byte[(int) file.length()];
        fis.read(arquivo);
        fis.close();

        return arquivo;
    }

    public int verificaChaveECDSA() {

        int result = 0;

        try {


            File dir = context.getFilesDir();
            dir = new File(dir, nomeDiretorio);

            // Create the storage directory if it does not exist
            if (! dir.exists()) {
                // A freshly created directory holds none of the three files, so the reads below
                // throw and the result is 0.
                dir.mkdirs();
            }

            int fim, inicio;

            File certificadoCript = new File(dir, "CERTSIGTEMP.sig"),
                    certificadoNaoCript = new File(dir, "CERTIFICADOTEMP.crt");

            // With no new temporary signature, the already accepted CERTSIG.sig is checked against
            // the temporary list instead.
            if(!certificadoCript.exists()) certificadoCript = new File(dir, "CERTSIG.sig");

            File chavePublica = new File(dir, "pubkey.pem");

            // Any of the three files being absent aborts the whole check with 0.
            byte[] dadosAssinatura = readFile(certificadoCript),
                    lstCert = readFile(certificadoNaoCript),
                    dadosChave = readFile(chavePublica);

            String key = new String(dadosChave, StandardCharsets.UTF_8);

            String inicioChave = "-----BEGIN PUBLIC KEY-----";
            String finalChave = "-----END PUBLIC KEY-----";

            fim = key.indexOf(finalChave);
            // A key file with no end marker returns 0 without reading further.
            if(fim == -1) return result;

            // If the begin marker is absent, indexOf gives -1 and inicio becomes 25, so the first
            // 25 characters are skipped instead of failing.
            inicio = key.indexOf(inicioChave) + inicioChave.length();

            key = key.substring(inicio, fim).trim();
            // Strips line breaks and anything else outside the Base64 alphabet, for example
            // "MFkw\nEwYH" becomes "MFkwEwYH".
            key = key.replaceAll("[^a-zA-Z0-9/+=]", "");
            dadosChave = Base64.decode(key, Base64.DEFAULT);

            // The decoded bytes must be a DER SubjectPublicKeyInfo, the standard content of a
            // BEGIN PUBLIC KEY block.
            X509EncodedKeySpec publicKey = new X509EncodedKeySpec(dadosChave);

            PublicKey pubKeyAssinatura = KeyFactory.getInstance("EC").generatePublic(publicKey);
            // Hashes the data with SHA-512 and checks an ECDSA signature, which Java expects to be
            // DER-encoded.
            Signature assinatura = Signature.getInstance("SHA512withECDSA");

            assinatura.initVerify(pubKeyAssinatura);
            // The signed message is the exact byte content of the list file, so any change to it,
            // even whitespace, fails verification.
            assinatura.update(lstCert);
            boolean assinaturaValida = assinatura.verify(dadosAssinatura);

            result = assinaturaValida ? 1:0;

            // On failure nothing is renamed, so the temporary files keep their names and the
            // earlier CERTSIG.sig and CERTIFICADO.crt are not touched.
            if (assinaturaValida)
            {
                String nomeDestCERTSIG = "CERTSIG.sig",
                        nomeDestCERTIFICADO = "CERTIFICADO.crt";

                // When the fallback was taken, destino names the file already being checked, so
                // this rename targets its own path.
                File destino = new File(certificadoCript.getParent(),nomeDestCERTSIG);
                File destCertList = new File(certificadoNaoCript.getParent(),nomeDestCERTIFICADO);

                if (certificadoCript.renameTo(destino)){
                    Log.d(TAG, "Arquivo de assinatura renomeado");
                }

                if (certificadoNaoCript.renameTo(destCertList)){
                    Log.d(TAG, "Arquivo lista de certificados renomeado");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Errors and invalid signatures both give 0, so callers cannot tell a missing file
            // from a bad signature.
            return 0;
        }

        return result;

    }
}
