/*
 * Collects the key and cipher helpers: RSA key-pair generation, RSA private-key operations from a
 * key object or from raw modulus and exponent bytes, Triple-DES in ECB mode without padding, and
 * fixed-width hex output of RSA values. Every method catches its own exceptions and signals
 * failure by returning null or -1, so callers must check the result.
 */
package br.com.talrezo.pgweblib.implementacao;

import android.util.Log;
import android.util.SparseArray;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class Crypto {
    // hex formats by key length in bytes
    public static final SparseArray<String> hexFormats = new SparseArray<>();

    static {
        hexFormats.append(128, "%0256X");
        hexFormats.append(256, "%0512X");
    }

    /**
     * A 16-byte key K1K2 is expanded to K1K2K1 by repeating its first 8 bytes. Keys of 24 bytes or
     * more pass unchanged, and the key must hold at least 16 bytes.
     */
    private static byte[] adjust3DESKey(byte[] key) {
        if (key.length < 24) {
            byte[] adjusted = new byte[24];
            System.arraycopy(key, 0, adjusted, 0, 16);
            System.arraycopy(key, 0, adjusted, 16, 8);
            return adjusted;
        }
        return key;
    }

    /**
     * keyLength is in bytes and is turned into bits, e.g. 256 gives a 2048-bit key. The exponent
     * is read as an unsigned big-endian number. Returns null if generation fails.
     */
    public static RSAKeys generateRSAKey(int keyLength, byte[] exponent ) {
        Log.d("Crypto","getRSAKey");
        try {
            BigInteger expoInt = new BigInteger(1, exponent);
            RSAKeyGenParameterSpec spec = new RSAKeyGenParameterSpec(keyLength * 8, expoInt);
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(spec);
            KeyPair pair = generator.generateKeyPair();
            RSAPrivateKey privateKey = (RSAPrivateKey) pair.getPrivate();
            RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();
            return new RSAKeys(privateKey, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * With NoPadding the input length must be a multiple of 8 bytes; otherwise, or with a bad key,
     * the result is null.
     */
    public static byte[] tripleDesDecrypt(byte[] key, byte[] cipherText) {
        try {
            Cipher cipher = build3DESCipher(key, Cipher.DECRYPT_MODE);
            return cipher.doFinal(cipherText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same rules as decryption: input in multiples of 8 bytes, and null on failure.
     */
    public static byte[] tripleDesEncrypt(byte[] key, byte[] cleartext) {
        try {
            Cipher cipher = build3DESCipher(key, Cipher.ENCRYPT_MODE);
            return cipher.doFinal(cleartext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Cipher build3DESCipher(byte[] key, int mode) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        DESedeKeySpec desKeySpec = new DESedeKeySpec(adjust3DESKey(key));
        cipher.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(desKeySpec));
        return cipher;
    }

    /**
     * Returns the number of bytes written into dst, which must be large enough for the output, or
     * -1 on any error.
     */
    public static int rsaPrivateDecrypt(RSAPrivateKey privateKey, byte[] src, byte[] dst) {
        try {
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.ENCRYPT_MODE, privateKey);
            return cipher.doFinal(src, 0, src.length, dst);
        } catch (Exception e) {
            Log.d("Crypto","rsaPrivateDecrypt error", e);
            return -1;
        }
    }

    /**
     * Builds the private key from unsigned big-endian modulus and exponent bytes, then delegates
     * to the key-object overload; returns -1 if the key cannot be built.
     */
    public static int rsaPrivateDecrypt(byte[] key_N, byte[] key_D, byte[] src, byte[] dst) {
        try {
            BigInteger modulus = new BigInteger(1, key_N);
            BigInteger privateExponent = new BigInteger(1, key_D);
            RSAPrivateKeySpec rsaSpec = new RSAPrivateKeySpec(modulus, privateExponent);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            RSAPrivateKey privateKey = (RSAPrivateKey) factory.generatePrivate(rsaSpec);
            return rsaPrivateDecrypt(privateKey, src, dst);
        } catch (Exception e) {
            Log.d("Crypto","rsaPrivateDecrypt error", e);
            return -1;
        }
    }

    /**
     * Gives the key as hex with exactly two digits per key byte, e.g. length 128 gives 256
     * characters. Lengths other than 128 and 256 have no format.
     */
    public static String adjustKey(BigInteger key, int keyLength) {
        String format = hexFormats.get(keyLength);
        return String.format(format, key);
    }
}
