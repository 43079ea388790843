package br.com.talrezo.pgweblib.implementacao;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class RSAKeys {

    /**
     * RSAKeys é a classe responsável por guardar as chaves RSA.
     *
     * @param privateKey Chave privada.
     * @param publicKey  Chave pública.
     */
    public RSAKeys(RSAPrivateKey privateKey, RSAPublicKey publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public final RSAPrivateKey privateKey;
    public final RSAPublicKey publicKey;

    /**
     * Drops exactly one leading zero byte, if present. An empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    private byte[] removeMostSignificantDigit(byte[] bytes) {
        if (bytes[0] == 0) {
            byte[] x = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, x, 0, x.length);
            return x;
        }

        return bytes;
    }

    /**
     * BigInteger.toByteArray is big-endian two's complement, so a 2048-bit value with its top bit
     * set comes back as 257 bytes with a leading 0x00. Shorter values are left-padded with zeros,
     * so the result is always 256 bytes.
     */
    private byte[] toFixedLengthBytes(BigInteger value) {
        byte[] x = value.toByteArray();
        if (x.length == 256) {
            return x;
        }

        // Keeps the last 256 bytes. A 257-byte array loses only x[0].
        if (x.length > 256) {
            byte[] y = new byte[256];
            System.arraycopy(x, x.length - y.length, y, 0, y.length);
            return y;
        }

        byte[] y = new byte[256];
        System.arraycopy(x, 0, y, y.length - x.length, x.length);
        return y;
    }

    /**
     * Retorna o expoente da chave privada em 256 bytes.
     * @return Chave privada.
     */
    public byte[] getRsaPrivateKey() {
        final BigInteger exp = privateKey.getPrivateExponent();
        return toFixedLengthBytes(exp);
    }

    /**
     * Retorna o módulo da chave pública em 256 bytes.
     * @return Chave pública.
     */
    public byte[] getRsaPublicKey() {
        final BigInteger m = publicKey.getModulus();
        return toFixedLengthBytes(m);
    }
}
