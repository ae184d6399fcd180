/*
 * Encrypts and decrypts byte arrays with javax.crypto. The key, IV, algorithm name and
 * transformation are read once from a native library when the class loads. Each call builds a new
 * key spec, IV spec and Cipher from the UTF-8 bytes of those strings, so calls share no cipher
 * state.
 */
package codec;

import com.welbedex.sdk.api.NativeLib;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {

    /**
     * These are fetched during class initialization. The UTF-8 byte length of the key and IV must
     * suit the algorithm and transformation, or every call fails at init.
     */
    public static final String key = NativeLib.instance().getKey2();
    public static final String iv = NativeLib.instance().getKey3();
    public static final String algorithm = NativeLib.instance().getKey4();
    public static final String transformation = NativeLib.instance().getKey5();

    /**
     * 解密
     */
    public static byte[] decrypt(byte[] encryptedData) {
        byte[] result = null;
        var key = AesCipher.key.getBytes(StandardCharsets.UTF_8);
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key, algorithm);
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            // Any exception, such as bad padding or a wrong input length, is caught and leaves
            // result null, so callers must check for null.
            result = cipher.doFinal(encryptedData);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 加密
     */
    public static byte[] encrypt(byte[] dataBytes) {
        byte[] result = null;
        var key = AesCipher.key.getBytes(StandardCharsets.UTF_8);
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key, algorithm);
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            result = cipher.doFinal(dataBytes);
        } catch (Exception e) {
            // Unlike decrypt, encryption failures reach the caller as an unchecked exception that
            // wraps the cause.
            throw new IllegalStateException(e);
        }
        return result;
    }

}
