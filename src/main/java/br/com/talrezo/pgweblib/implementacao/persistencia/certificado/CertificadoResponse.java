/*
 * Carries the outcome of a certificate-list download: the body as text with error 0, or null with
 * a nonzero error code.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia.certificado;

public class CertificadoResponse {
    public String certificados;
    public int erro;

    public CertificadoResponse(String certificados, int erro) {
        this.certificados = certificados;
        this.erro = erro;
    }
}
