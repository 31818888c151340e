package PrireRex;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The client's local 3DES: DESede ECB with PKCS5 padding; a 16-byte key is used as K1 K2 K1.
 */
public class Union3DesAlgorithm {
    public static byte[] encryptMode(byte[] key, byte[] data) throws Exception {
        return crypt(Cipher.ENCRYPT_MODE, key, data);
    }

    public static byte[] decryptMode(byte[] key, byte[] data) throws Exception {
        return crypt(Cipher.DECRYPT_MODE, key, data);
    }

    private static byte[] crypt(int mode, byte[] key, byte[] data) throws Exception {
        // The key bytes repeat to fill 24: K1 K2 becomes K1 K2 K1, and an 8-byte key acts as
        // single DES. An empty key throws ArithmeticException from the modulo.
        byte[] key24 = new byte[24];
        for (int i = 0; i < 24; i++) {
            key24[i] = key[i % key.length];
        }
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key24, "DESede"));
        return cipher.doFinal(data);
    }
}
