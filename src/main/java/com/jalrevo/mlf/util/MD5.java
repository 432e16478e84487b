/*
 * Computes MD5 digests, renders them as lowercase hex text and derives a four-digit numeric code
 * from such hex. md5 and the encrypt2* methods hash the bytes from String.getBytes(). That call
 * uses the platform default charset, so the same text can hash differently on machines with
 * different defaults. md5 and encrypt2String pass the digest through byteArray2String, which gives
 * the 32 hex characters that makeCode reads.
 */
package com.jalrevo.mlf.util;

/**
 * 签名算法的辅助类
 */
public class MD5 {

    /**
     * 加密给定的字符串
     *
     * @param string 需要加密的字符串
     * @return 加密后的字符串
     */
    public static final String md5(String string) {
        // Any exception here leaves as IllegalArgumentException, including a NullPointerException
        // from a null argument; an empty string is accepted here, unlike in the encrypt2* methods.
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            md.update(string.getBytes());// 更新摘要
            byte[] digest = md.digest();// 摘要
            return byteArray2String(digest);
        } catch (Exception e) {
            throw new IllegalArgumentException("Can not find such a algorithm!", e);
        }
    }

    public static byte[] encrypt2ByteArray(String string) {
        if (string == null || string.isEmpty())
            throw new IllegalArgumentException("String to encript cannot be null or zero length");
        return encrypt2ByteArray(string.getBytes());
    }

    public static byte[] encrypt2ByteArray(byte[] data) {
        if (data == null || data.length == 0)
            throw new IllegalArgumentException("String to encript cannot be null or zero length");
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            md.update(data);// 更新摘要
            return md.digest();// 摘要
        } catch (Exception e) {
            throw new IllegalArgumentException("Can not find such a algorithm!", e);
        }
    }

    public static String encrypt2String(String string) {
        if (string == null || string.isEmpty())
            throw new IllegalArgumentException("String to encript cannot be null or zero length");
        return encrypt2String(string.getBytes());
    }

    public static String encrypt2String(byte[] data) {
        if (data == null || data.length == 0)
            throw new IllegalArgumentException("String to encript cannot be null or zero length");
        byte[] hash = encrypt2ByteArray(data);
        return byteArray2String(hash);
    }

    /**
     * Each byte is masked to 0..255 and written as exactly two hex digits, with a 0 prepended
     * below 0x10: 0x0a gives "0a" and 0xff gives "ff", so a 16-byte digest gives 32 characters.
     */
    public static String byteArray2String(byte[] byteArray) {
        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < byteArray.length; i++) {
            if ((0xFF & byteArray[i]) < 0x10) {
                hexString.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
            } else {
                hexString.append(Integer.toHexString(0xFF & byteArray[i]));
            }
        }
        return hexString.toString();
    }

    /**
     * 取十六进制串最后四个字节，各自对10取余拼成数字
     */
    public static int makeCode(String code) {
        // The input needs at least 32 characters or substring throws. Example tail "a1b20c0f":
        // 0xa1=161 gives 1, 0xb2=178 gives 8, 0x0c=12 gives 2, 0x0f=15 gives 5, so the result is
        // 1825. A leading 0 digit is lost in parseInt, so the result lies in 0..9999.
        String first = code.substring(24, 26);
        String second = code.substring(26, 28);
        String third = code.substring(28, 30);
        String fourth = code.substring(30, 32);
        int firstDigit = Integer.valueOf(first, 16).intValue() % 10;
        int secondDigit = Integer.valueOf(second, 16).intValue() % 10;
        int thirdDigit = Integer.valueOf(third, 16).intValue() % 10;
        int fourthDigit = Integer.valueOf(fourth, 16).intValue() % 10;
        StringBuilder sb = new StringBuilder();
        sb.append(firstDigit).append(secondDigit).append(thirdDigit).append(fourthDigit);
        return Integer.parseInt(sb.toString());
    }

    public static void main(String[] args) {
        String data = "";
        md5(data);
    }

}
