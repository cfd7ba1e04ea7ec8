/*
 * Encrypts and decrypts byte arrays with AES in ECB mode without padding, and exposes only
 * encrypt(byte[]) and decrypt(byte[]), both bound to the built-in KEY. Every private overload ends
 * in one of two methods that create a fresh Cipher, initialise it and call doFinal. Calls share no
 * cipher state, so each call is independent. Because there is no padding, input must be a multiple
 * of 16 bytes, and output has the same length as input. The remaining helpers format bytes or
 * parse hex strings for printing and key handling.
 */
package com.wellatec.util;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密工具类
 */
public class AesCrypto {

    /**
     * A 16-byte array, so toSecretKey turns it into an AES-128 key for the public encrypt and
     * decrypt methods.
     */
    private static final byte[] KEY = new byte[]{0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private static final String ALGORITHM = "AES";
    /**
     * ECB processes each 16-byte block on its own, and NoPadding adds nothing. A 16-byte input
     * such as the TemperatureDataUtils buffer yields 16 bytes, while 20 bytes makes doFinal throw
     * IllegalBlockSizeException.
     */
    private static final String TRANSFORMATION = "AES/ECB/Nopadding";

    /**
     * AES生成密钥
     *
     * @return 密钥
     */
    private static byte[] generateKey() {
        // Returns 16 random bytes from a 128-bit AES KeyGenerator. If AES is unavailable, it
        // prints the stack trace and returns an empty array rather than throwing.
        KeyGenerator generator = null;
        try {
            generator = KeyGenerator.getInstance(ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return new byte[0];
        }
        generator.init(128);
        return generator.generateKey().getEncoded();
    }

    /**
     * byte[]转换SecretKey
     *
     * @param key byte数组
     * @return  key
     */
    private static Key toSecretKey(byte[] key) {
        // Wraps the bytes without checking their length. A length other than 16, 24 or 32 is
        // rejected only later, when cipher.init throws InvalidKeyException.
        return new SecretKeySpec(key, ALGORITHM);
    }

    /**
     * 数据加密
     *
     * @param data 明文
     * @param key 密钥
     * @return 密文
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    private static byte[] encrypt(byte[] data, Key key)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // Passes a ready Key straight to the cipher step, skipping the byte-array conversion.
        return encryptWithCipher(data, key, TRANSFORMATION);
    }

    /**
     * 数据加密
     *
     * @param data 明文
     * @param key 密钥
     * @return 密文
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    private static byte[] encrypt(byte[] data, byte[] key)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // Uses the fixed transformation, so callers of this overload cannot choose another mode.
        return encrypt(data, key, TRANSFORMATION);
    }

    /**
     * 使用内置密钥进行数据加密
     *
     * @param data 明文
     * @return 密文
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static byte[] encrypt(byte[] data)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // Public entry point: it always uses KEY and TRANSFORMATION, and all checked exceptions
        // from the cipher reach the caller.
        return encrypt(data, KEY, TRANSFORMATION);
    }

    /**
     * 数据加密
     *
     * @param data 明文
     * @param key 密钥
     * @param cipherAlgorithm
     * @return 密文
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    private static byte[] encrypt(byte[] data, byte[] key,
                                  String cipherAlgorithm) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        return encryptWithCipher(data, toSecretKey(key), cipherAlgorithm);
    }

    /**
     * 数据加密
     *
     * @param data 明文
     * @param key 密钥
     * @param cipherAlgorithm
     * @return 密文
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    private static byte[] encryptWithCipher(byte[] data, Key key,
                                            String cipherAlgorithm) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        // A new Cipher is created on every call and never stored, so no cipher state carries over
        // between calls or threads.
        Cipher cipher = Cipher.getInstance(cipherAlgorithm);
        cipher.init(Cipher.ENCRYPT_MODE, key);

        // doFinal processes the whole array at once; with NoPadding the output length equals the
        // input length.
        return cipher.doFinal(data);
    }

    /**
     * 使用内置密钥进行数据解密
     *
     * @param data 密文
     * @return 明文
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static byte[] decrypt(byte[] data)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // Exact inverse of encrypt(byte[]), using the same key and transformation, so a 16-byte
        // ciphertext decrypts back to the original 16 bytes.
        return decrypt(data, KEY, TRANSFORMATION);
    }

    /**
     * 数据解密
     *
     * @param data 密文
     * @param key 密钥
     * @return 明文
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    private static byte[] decrypt(byte[] data, byte[] key)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // Converts the key bytes and forwards to the Key-based decrypt, using the fixed
        // transformation.
        return decrypt(data, key, TRANSFORMATION);
    }

    /**
     * 数据解密
     *
     * @param data 密文
     * @param key 密钥
     * @return 明文
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    private static byte[] decrypt(byte[] data, Key key)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // Calls the three-argument overload that takes a Key, not the byte-array one, because the
        // static type of key is Key.
        return decrypt(data, key, TRANSFORMATION);
    }

    /**
     * 数据解密
     *
     * @param data
     *            密文
     * @param key
     *            密钥
     * @param cipherAlgorithm
     *            transformation
     * @return 明文
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    private static byte[] decrypt(byte[] data, byte[] key,
                                  String cipherAlgorithm) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Wraps the raw key bytes as an AES key before the Cipher is built, so a bad key length
        // surfaces from cipher.init.
        return decrypt(data, toSecretKey(key), cipherAlgorithm);
    }

    /**
     * 数据解密
     *
     * @param data
     *            密文
     * @param key
     *            密钥
     * @param cipherAlgorithm
     *            密钥算法
     * @return 明文
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    private static byte[] decrypt(byte[] data, Key key,
                                  String cipherAlgorithm) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // 创建解密器
        Cipher cipher = Cipher.getInstance(cipherAlgorithm);
        // Same construction as the encrypt path, but in DECRYPT_MODE; key and transformation must
        // match the ones used to encrypt.
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /**
     * 将byte数组转成{1,2,34}这样的格式，主要用于控制台输出
     *
     * @param bytes
     *            byte数组
     * @return string
     */
    private static String bytesToString(final byte[] bytes) {
        // A null array gives null instead of a string. Bytes print as signed values, so 0xFE
        // appears as -2.
        if (null == bytes) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (byte b : bytes) {
            sb.append(b).append(",");
        }
        // Removes the trailing comma left by the loop before the closing brace is added.
        sb.deleteCharAt(sb.length() - 1);
        sb.append("}");
        return sb.toString();
    }

    /**
     * hex字符转换成数值
     *
     * @param cHex
     *            char
     * @return byte
     */
    private static byte hexCharToValue(char cHex) {
        // Only the characters 0-9 and uppercase A-F are in the lookup string, which is why
        // hexStringToBytes upper-cases its input first.
        return (byte) "0123456789ABCDEF".indexOf(cHex);
    }

    /**
     * HEX格式的字符串转成byte数组
     *
     * @param hexStr
     *            hex
     * @return byte
     */
    private static byte[] hexStringToBytes(String hexStr) {
        if (hexStr == null || hexStr.equals("")) {
            return null;
        }

        // Upper-casing lets lowercase input such as "b6" parse the same as "B6".
        hexStr = hexStr.toUpperCase();
        // Integer division drops a trailing odd character, so "0A1" yields the single byte 0x0A.
        final int len = hexStr.length() / 2;

        char[] hexChars = hexStr.toCharArray();

        byte[] bytes = new byte[len];

        for (int i = 0; i < len; i++) {
            int index = i * 2;
            // The high digit is shifted into the upper four bits and OR-ed with the low digit;
            // "B6" gives 11 << 4 | 6 = 182, which is stored as (byte) -74.
            bytes[i] = (byte) (hexCharToValue(hexChars[index]) << 4 | hexCharToValue(hexChars[index + 1]));
        }

        return bytes;
    }

    /**
     * 打印出16进制数
     *
     * @param b
     */
    public static void printHex(byte[] b) {
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF stops sign extension: byte -74 would otherwise print as ffffffb6
            // instead of b6.
            String hex = Integer.toHexString(b[i] & 0xFF);
            // Pads single digits so each byte prints as two characters; 5 prints as 0x05.
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            System.out.print(" 0x" + hex.toUpperCase());
        }
        System.out.println();
    }

}
