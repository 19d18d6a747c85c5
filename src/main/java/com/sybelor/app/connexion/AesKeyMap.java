/*
 * Fixed table of ten keys, each a 16-character string turned into bytes when the class loads; 16
 * bytes is an AES-128 key length.
 */
package com.sybelor.app.connexion;

import java.nio.charset.Charset;

public class AesKeyMap {

    public static byte[] [] keys = new byte[][] {
            getBytes("AAAAAAAAAAAAAAAA"),
            getBytes("PLACEHOLDER_KEY1"),
            getBytes("PLACEHOLDER_KEY2"),
            getBytes("PLACEHOLDER_KEY3"),
            getBytes("PLACEHOLDER_KEY4"),
            getBytes("PLACEHOLDER_KEY5"),
            getBytes("PLACEHOLDER_KEY6"),
            getBytes("PLACEHOLDER_KEY7"),
            getBytes("PLACEHOLDER_KEY8"),
            getBytes("PLACEHOLDER_KEY9")
    };

    public static byte[] getBytes(String key) {
        // US-ASCII maps each character to exactly one byte.
        return key.getBytes(Charset.forName("US-ASCII"));
    }
}
