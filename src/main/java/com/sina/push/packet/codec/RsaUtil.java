/*
 * Builds an RSA public key from raw modulus and exponent bytes and encrypts data with it using
 * OAEP padding, both through the "BC" provider. Failures are printed and return null instead of
 * throwing, so callers must check the result.
 */
package com.sina.push.packet.codec;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

final class RsaUtil {

    static Rc4 cipher;

    /**
     * 生成rsa公钥
     *
     * @param modulus
     *            Modulus
     * @param exponent
     *            Exponent
     * @return 生成的PublicKey
     */
    public static PublicKey buildPublicKey(byte[] modulus, byte[] exponent) {
        PublicKey pubKey = null;
        try {
            // If no provider is registered under "BC", this throws NoSuchProviderException, which
            // is caught, and null is returned.
            KeyFactory fact = KeyFactory.getInstance("RSA", "BC");
            // 网络字节序，读取的时候去掉最高位符号位，传入的时候在补上。
            byte[] newModulus = new byte[modulus.length + 1];
            // The leading zero keeps BigInteger from reading a modulus whose top bit is set as a
            // negative number.
            newModulus[0] = 0;
            System.arraycopy(modulus, 0, newModulus, 1, modulus.length);

            pubKey = fact.generatePublic(new RSAPublicKeySpec(new java.math.BigInteger(newModulus),
                    new java.math.BigInteger(exponent)));

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
        return pubKey;
    }

    /**
     * 用rsa公钥加密数据
     *
     * @param content
     *            数据
     * @param pubk
     *            公钥rsa
     * @return 加密后数据
     */
    public static byte[] encryptRsa(byte[] content, PublicKey pubk) {
        byte[] enMi = null;
        try {
            // This local cipher hides the static Rc4 field of the same name.
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPADDING", "BC");
            cipher.init(Cipher.ENCRYPT_MODE, pubk);
            // Content too long for the key size after OAEP padding makes doFinal throw, and the
            // method then returns null.
            enMi = cipher.doFinal(content);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return enMi;
    }

}
