/*
 * Signs and verifies byte arrays with RSA keys given as Base64 text. Each call decodes the key,
 * builds a fresh Signature and finishes in one step, so calls share no state. The Base64 strings
 * are the Key.getEncoded forms that the example and tests produce.
 */
package com.af.v4.system.common.payment.utils;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * @title RSA 工具类
 * <p></p>
 * <p>使用 Base64 编码的 PKCS#8 私钥签名，使用 Base64 编码的 X.509 公钥验签。</p>
 */
public class RSAUtils {

    /**
     * The key type for both KeyFactory calls; the digest is set by the SignatureSuite instead.
     */
    private static final String KEY_ALGORITHM = "RSA";

    /**
     * 签名算法
     */
    public enum SignatureSuite {
        /** SHA-256 摘要的 RSA 签名 */
        SHA256("SHA256withRSA");

        /**
         * 签名算法名称
         */
        private final String algorithm;

        SignatureSuite(String algorithm) {
            this.algorithm = algorithm;
        }

        public String getAlgorithm() {
            return algorithm;
        }
    }

    /**
     * 使用私钥签名。
     *
     * @param suite  签名算法
     * @param data   待签名数据
     * @param priKey Base64 编码的 PKCS#8 私钥
     * @return 签名
     * @throws GeneralSecurityException 密钥无效或签名失败
     */
    public static byte[] sign(SignatureSuite suite, byte[] data, String priKey) throws GeneralSecurityException {
        // A new Signature is made on each call because a Signature object keeps state between init
        // and sign.
        Signature signature = Signature.getInstance(suite.getAlgorithm());
        // Base64 text that fails to decode throws IllegalArgumentException, which is unchecked and
        // not covered by the declared GeneralSecurityException. A key that decodes but is not
        // PKCS#8 throws InvalidKeySpecException.
        signature.initSign(KeyFactory.getInstance(KEY_ALGORITHM)
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(priKey))));
        signature.update(data);
        // Returns the raw signature bytes; any text encoding is left to the caller.
        return signature.sign();
    }

    /**
     * 使用公钥验签。
     *
     * @param suite  签名算法
     * @param data   被签名的数据
     * @param sign   签名
     * @param pubKey Base64 编码的 X.509 公钥
     * @return 签名有效则返回 true，否则返回 false
     * @throws GeneralSecurityException 密钥无效或验签失败
     */
    public static boolean verifySign(SignatureSuite suite, byte[] data, byte[] sign, String pubKey) throws GeneralSecurityException {
        Signature signature = Signature.getInstance(suite.getAlgorithm());
        // Works like sign, but the key must be an X.509-encoded public key; a private key string
        // fails to parse here.
        signature.initVerify(KeyFactory.getInstance(KEY_ALGORITHM)
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pubKey))));
        signature.update(data);
        // false means the data and signature do not match the key. A malformed signature can
        // instead throw SignatureException.
        return signature.verify(sign);
    }
}
