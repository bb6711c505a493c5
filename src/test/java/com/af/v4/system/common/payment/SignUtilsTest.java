/*
 * Tests that SignUtils signs a JSON object with SHA256withRSA over its parameters as sorted,
 * URL-encoded key=value text, and that verifySign rejects objects that were changed, left unsigned
 * or checked with an unsupported type. They also test that parseXml returns the root element
 * without loading an external entity. One RSA key pair, made once before all tests, is shared
 * through static fields, and signed() builds a fresh signed object on each call so no test alters
 * another's input.
 */
package com.af.v4.system.common.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.payment.utils.SignUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.dom4j.Element;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * {@link SignUtils} 的签名、验签与 XML 解析测试。
 */
class SignUtilsTest {

    private static KeyPair keys;
    private static String priKey;
    private static String pubKey;

    @BeforeAll
    static void generateKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        // SignUtils takes keys as Base64 text of the standard encoded forms: PKCS#8 for the
        // private key and X.509 for the public key.
        priKey = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
        pubKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    private static JSONObject signed() throws Exception {
        // The keys are inserted as b, a, c so sorting is tested, "x y" checks that a space becomes
        // "+", and "中" checks UTF-8 percent-encoding.
        JSONObject params = new JSONObject().put("b", "x y").put("a", 1).put("c", "中");
        SignUtils.signRequestParams(params, priKey);
        return params;
    }

    @Test
    void signsTheSortedUrlEncodedTextWithSha256WithRsa() throws Exception {
        JSONObject params = signed();

        Signature check = Signature.getInstance("SHA256withRSA");
        check.initVerify(keys.getPublic());
        check.update("a=1&b=x+y&c=%E4%B8%AD".getBytes(StandardCharsets.UTF_8));
        assertTrue(check.verify(Base64.getDecoder().decode(params.getString("sign"))));
    }

    @Test
    void signingWithAnUnsupportedTypeFails() {
        // The three-argument overload must refuse "MD5" as a signature type.
        assertThrows(Exception.class, () -> SignUtils.signRequestParams(new JSONObject().put("a", 1), "MD5", priKey));
    }

    @Test
    void verifyAcceptsOnlyAnUntouchedSignedObjectOfTheSupportedType() throws Exception {
        assertTrue(SignUtils.verifySign(signed(), "RSA_1_256", pubKey));

        // Changing a parameter after signing must make the stored signature fail.
        assertFalse(SignUtils.verifySign(signed().put("a", 2), "RSA_1_256", pubKey));
        JSONObject unsigned = signed();
        unsigned.remove("sign");
        assertFalse(SignUtils.verifySign(unsigned, "RSA_1_256", pubKey));
        assertFalse(SignUtils.verifySign(signed(), "MD5", pubKey));
    }

    @Test
    void parseXmlReturnsTheRootAndLoadsNoExternalEntity(@TempDir Path dir) throws Exception {
        Path secret = Files.writeString(dir.resolve("secret.txt"), "SECRET");
        // The DOCTYPE points the entity at a real temporary file, so its content would appear in
        // the tree if parseXml resolved it.
        String xml = "<?xml version=\"1.0\"?><!DOCTYPE r [<!ENTITY x SYSTEM \"" + secret.toUri() + "\">]>"
                + "<r><code>0000</code><leak>&x;</leak></r>";

        Element root = new SignUtils().parseXml(xml, "UTF-8");

        assertEquals("r", root.getName());
        assertEquals("0000", root.elementText("code"));
        assertFalse(root.asXML().contains("SECRET"));
    }
}
