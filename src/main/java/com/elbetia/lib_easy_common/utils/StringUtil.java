package com.elbetia.lib_easy_common.utils;

public class StringUtil {

    /**
     * The bytes as hex text, two digits a byte.
     */
    public static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }
}
