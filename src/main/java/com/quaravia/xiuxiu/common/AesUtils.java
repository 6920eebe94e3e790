/*
 * Encrypts text with AES-GCM under a 16-byte key built from the key string, and packs the random
 * nonce together with the ciphertext and its tag into one Base64 string. decrypt splits that
 * string apart again and only succeeds with the same key string.
 */
package com.quaravia.xiuxiu.common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加解密，结果为 Base64 文本（随机 IV 在前）。密钥取 UTF-8 字节补零或截到 16 字节，
 * 短密钥、空密钥都可用；任何失败（包括密钥不对）都返回 null。
 */
public class AesUtils {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    public static String encrypt(String plain, String key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh 12-byte nonce is drawn on every call, so encrypting the same text twice
            // gives different output.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec(key), new GCMParameterSpec(TAG_BITS, iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The layout is the nonce followed by the ciphertext with its 16-byte tag; a 5-byte
            // text becomes 12 + 5 + 16 = 33 bytes before Base64.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String decrypt(String cipherText, String key) {
        try {
            byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
            // Input of 12 bytes or less has no ciphertext at all. A body shorter than the tag, or
            // a wrong key, makes doFinal throw, which also ends in null.
            if (in.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keySpec(key), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static SecretKeySpec keySpec(String key) {
        // The UTF-8 bytes are padded with zero bytes or cut to exactly 16, so a 20-byte key keeps
        // only its first 16 bytes.
        byte[] raw = key == null ? new byte[0] : key.getBytes(StandardCharsets.UTF_8);
        return new SecretKeySpec(Arrays.copyOf(raw, 16), "AES");
    }
}
