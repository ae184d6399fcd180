/*
 * Wraps AES in CBC mode without cipher padding. encrypt zero-pads the plaintext bytes to whole
 * 16-byte blocks, and decrypt decodes the result as UTF-8. The key string is right-padded with "0"
 * characters to 16, and the IV is the bytes of offset. Exceptions are printed and swallowed:
 * encrypt then returns null and decrypt returns "".
 */
package com.elbetia.lib_easy_common.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {
    public static final int SECRET_KEY_LENGTH = 16;
    /**
     * Encryption method
     */
    private static final String CIPHER_ALGORITHM = "AES/CBC/NoPadding";

    private static final String KEY_ALGORITHM = "AES";

    private static final String DEFAULT_VALUE = "0";

    private static final Charset CHARSET_UTF8 = StandardCharsets.UTF_8;


    /**
     * AES encryption
     */
    public static byte[] encrypt(String content, String secretKey, String offset) {
        byte[] bytes = null;
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            int blockSize = cipher.getBlockSize();
            // getBytes uses the platform default charset, while decrypt always decodes as UTF-8.
            byte[] dataBytes = content.getBytes();
            int plaintextLength = dataBytes.length;
            if (plaintextLength % blockSize != 0) {
                // Rounds up to the next block. For example, 20 bytes with block size 16 gives 20 +
                // (16 - 4) = 32, and the 12 extra bytes stay zero. decrypt does not strip them, so
                // they come back as trailing NUL characters.
                plaintextLength = plaintextLength + (blockSize - (plaintextLength % blockSize));
            }
            byte[] plaintext = new byte[plaintextLength];
            System.arraycopy(dataBytes, 0, plaintext, 0, dataBytes.length);
            // The IV must be exactly 16 bytes, or init throws and encrypt returns null.
            IvParameterSpec iv = new IvParameterSpec(offset.getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(secretKey), iv);
            bytes = cipher.doFinal(plaintext);
        } catch (Exception e) {
            handleException(e);
        }
        return bytes;
    }

    /**
     * AES decryption
     */
    public static String decrypt(byte[] byteSource, String secretKey, String offset) {
        String content = "";
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            IvParameterSpec iv = new IvParameterSpec(offset.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(secretKey), iv);
            // With NoPadding the input length must be a multiple of 16, or doFinal throws and ""
            // is returned.
            byte[] result = cipher.doFinal(byteSource);
            content = new String(result, CHARSET_UTF8);
        } catch (Exception e) {
            handleException(e);
        }
        return content;
    }


    private static SecretKeySpec getSecretKey(String secretKey) {
        secretKey = toMakeKey(secretKey, SECRET_KEY_LENGTH, DEFAULT_VALUE);
        return new SecretKeySpec(secretKey.getBytes(), KEY_ALGORITHM);
    }


    /**
     * Only pads, never truncates. For example, "abc" becomes "abc" followed by 13 "0" characters.
     * A key longer than 16 is kept, so 24- or 32-byte keys also work, while other lengths fail in
     * cipher init.
     */
    private static String toMakeKey(String secretKey, int length, String text) {
        int strLen = secretKey.length();
        if (strLen < length) {
            StringBuilder builder = new StringBuilder();
            builder.append(secretKey);
            for (int i = 0; i < length - strLen; i++) {
                builder.append(text);
            }
            secretKey = builder.toString();
        }
        return secretKey;
    }

    private static void handleException(Exception e) {
        e.printStackTrace();
    }
}
