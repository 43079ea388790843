/*
 * Checks the static helpers of Crypto: RSA key generation, with the private operation both on raw
 * modulus and exponent bytes and on the key object, 3DES with a 16-byte key, and the zero-padded
 * hex form of a key.
 */
package br.com.talrezo.pgweblib.implementacao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;

/** RSA keys and private operation, 3DES, key hex as the engine asks for them. */
@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    @Test
    public void rsaKeyPairAndPrivateOperation() {
        // The size is given in bytes: 256 yields a 256-byte modulus and a 256-byte private
        // exponent.
        RSAKeys keys = Crypto.generateRSAKey(256, new byte[]{1, 0, 1});
        byte[] modulus = keys.getRsaPublicKey();
        byte[] exponent = keys.getRsaPrivateKey();
        assertEquals(256, modulus.length);
        assertEquals(256, exponent.length);

        byte[] message = new byte[256];
        message[255] = 5;
        byte[] out = new byte[256];
        int n = Crypto.rsaPrivateDecrypt(modulus, exponent, message, out);
        // Cipher "RSA" here is the JDK's RSA/ECB/PKCS1Padding: the private operation signs
        // (pads) a block of at most 245 bytes, so a full 256-byte block is refused.
        assertEquals(-1, n);
        // This overload takes the key object and a one-byte message; the result fills all 256
        // bytes of out.
        n = Crypto.rsaPrivateDecrypt(keys.privateKey, new byte[]{5}, out);
        assertEquals(256, n);
        // Raising the result to the public exponent modulo the modulus undoes the private
        // operation and gives back the padded block, whose last byte is the message, 5.
        BigInteger back = new BigInteger(1, out).modPow(keys.publicKey.getPublicExponent(), keys.publicKey.getModulus());
        assertEquals(5, back.toByteArray()[back.toByteArray().length - 1]);
    }

    @Test
    public void tripleDesRoundTripWithADoubleLengthKey() {
        byte[] key = "0123456789ABCDEF".getBytes();
        byte[] clear = "8 bytes!16 bytes".getBytes();
        // A 16-byte clear text is two 8-byte blocks, so the cipher is also 16 bytes, with no
        // padding added.
        byte[] cipher = Crypto.tripleDesEncrypt(key, clear);
        assertEquals(16, cipher.length);
        assertArrayEquals(clear, Crypto.tripleDesDecrypt(key, cipher));
        // Three bytes are not a whole block, and the helper returns null rather than throwing.
        assertEquals(null, Crypto.tripleDesEncrypt(key, new byte[3]));
    }

    @Test
    public void keyHexIsPaddedToTheKeyLength() {
        // There are two hex digits per byte, so 256 bytes give 512 characters. With 128 bytes, ten
        // becomes "A" left-filled with 255 zeros to make 256 characters.
        assertEquals(512, Crypto.adjustKey(BigInteger.TEN, 256).length());
        assertEquals("0".repeat(255) + "A", Crypto.adjustKey(BigInteger.TEN, 128));
    }
}
