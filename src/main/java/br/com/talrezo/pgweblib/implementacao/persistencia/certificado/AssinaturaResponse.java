/*
 * Carries the outcome of a signature download: the raw bytes with error 0, or null with a nonzero
 * error code.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia.certificado;

public class AssinaturaResponse {
    public byte[] assinatura;
    public int erro;

    public AssinaturaResponse(byte[] assinatura, int erro) {
        this.assinatura = assinatura;
        this.erro = erro;
    }
}
