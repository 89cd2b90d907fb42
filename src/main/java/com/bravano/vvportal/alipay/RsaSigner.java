/*
 * Signs a string with SHA1withRSA using a Base64 PKCS#8 RSA private key, and returns the signature
 * as Base64 text. Any failure, such as a key string that Base64Codec rejects, is printed and
 * rethrown as IllegalArgumentException.
 */
package com.bravano.vvportal.alipay;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class RsaSigner {

    public static String sign(String content, String privateKey) {
        try {
            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(
                    Base64Codec.decode(privateKey));
            KeyFactory keyf = KeyFactory.getInstance("RSA");
            PrivateKey priKey = keyf.generatePrivate(priPKCS8);

            Signature signature = Signature.getInstance("SHA1WithRSA");

            signature.initSign(priKey);
            // The content is signed as UTF-8 bytes, so a verifier must hash the same encoding.
            signature.update(content.getBytes("UTF-8"));

            byte[] signed = signature.sign();

            return Base64Codec.encode(signed);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException("alipay sign error", e);
        }
    }
}
