/*
 * Entry point for the certificate code. Each download builds a fresh CertificadoImpl for the URL
 * passed in, so nothing is kept between fetches. Key verification goes through the one
 * ValidacaoCertificadoImpl created in the constructor, which is bound to a fixed subdirectory of
 * the app's files directory.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia.certificado;

import android.content.Context;

public class Certificado {

    private String TAG = "Certificado";

    private ValidacaoCertificadoImpl validacaoCertificado;
    private Context context;

    public Certificado(Context context, String nomeDiretorio) {
        this.context = context;
        this.validacaoCertificado = new ValidacaoCertificadoImpl(context, nomeDiretorio);
    }

    public AssinaturaResponse obtemAssinatura(String url) {

        CertificadoImpl certificado = new CertificadoImpl(context, url);
        return certificado.obtemAssinatura();
    }

    public CertificadoResponse obtemCertificados(String url) {

        CertificadoImpl certificado = new CertificadoImpl(context, url);
        return certificado.obtemCertificados();
    }

    /**
     * Returns 1 only when the stored signature verifies the stored certificate list under the
     * stored public key; any other outcome, including a thrown error, gives 0.
     */
    public int verifyKey() {

        return validacaoCertificado.verificaChaveECDSA();
    }
}
