/*
 * Signs outgoing parameters and verifies signed responses over one canonical string. Both paths
 * drop null values and any key that equals sign in any letter case, sort the remaining keys, and
 * join them as key=URL-encoded value with &. Signing applies RSAUtils with SHA-256 and stores the
 * Base64 result under sign, while verification decodes the received sign and checks it with the
 * platform key. parseXml is a separate instance helper that reads XML with external entities and
 * external DTDs turned off.
 */
package com.af.v4.system.common.payment.utils;

import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * @description: 签名工具类，提供订单请求签名生成和验签的方法
 */
public class SignUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignUtils.class);
    /**
     * The only signature type that generateSign and verifySign accept.
     */
    private static final String SIGN_TYPE_RSA = "RSA_1_256";
    private static final String SIGN_KEY = "sign";

    /**
     * 签名生成方法，默认使用 SHA-256 摘要算法，签名写入请求参数的 sign 字段。
     *
     * @param reqParams     订单请求参数，包括签名字段
     * @param signType      可使用的签名算法类型，如RSA ，和字符串内容的定义一致即可。
     * @param priKey        商家私钥
     * @throws Exception 签名生成异常
     */
    public static void signRequestParams(JSONObject reqParams, String signType, String priKey) throws Exception {
        // reqParams is changed in place; an existing sign entry stays out of the signed string and
        // is then overwritten, so signing twice builds the same string to sign.
        try {
            // 过滤并排序参数，去除空值和签名字段
            Map<String, String> filteredParams = filterAndSortParams(reqParams.toMap());

            // 生成待签名的字符串
            String preStr = buildPreSignString(filteredParams);

            //用户如果沒有指定签名方式，默认是RSA-256
            signType = Optional.ofNullable(signType).orElse(SIGN_TYPE_RSA);

            // A null signType has already become RSA_1_256 here; any other type throws
            // UnsupportedOperationException, which the catch below wraps.
            String sign = generateSign(signType, preStr, priKey);

            // 将生成的签名添加到请求参数中
            reqParams.put(SIGN_KEY, sign);

            LOGGER.info("签名生成成功: signType={}, sign={}", signType, sign);
            LOGGER.info("加签后的请求参数: reqParams={}", reqParams);
        } catch (Exception e) {
            LOGGER.error("签名生成失败: {}", e.getMessage(), e);
            throw new Exception("签名生成失败", e);
        }
    }

    /**
     * 签名生成方法，使用默认签名方式 RSA_1_256。
     *
     * @param reqParams     支付请求参数，包括签名字段
     * @param priKey        商家私钥
     * @throws Exception 签名生成异常
     */
    public static void signRequestParams(JSONObject reqParams, String priKey) throws Exception {
        signRequestParams(reqParams, null, priKey);
    }

    /**
     * 生成签名的内部辅助方法。
     */
    private static String generateSign(String signType, String preStr, String priKey) {
        // The type is matched ignoring case, so rsa_1_256 is accepted here.
        if (SIGN_TYPE_RSA.equalsIgnoreCase(signType)) {
            try {
                byte[] signature = RSAUtils.sign(RSAUtils.SignatureSuite.SHA256, preStr.getBytes(StandardCharsets.UTF_8), priKey);
                return Base64.getEncoder().encodeToString(signature);
            } catch (Exception e) {
                throw new RuntimeException("签名生成失败: " + e.getMessage(), e);
            }
        }
        throw new UnsupportedOperationException("不支持的签名方式: " + signType);
    }

    /**
     * 校验签名的方法，适用于支付接口的返回参数签名验证。
     *
     * @param result    接口返回的请求参数
     * @param signType  签名类型
     * @param platKey      平台公钥
     * @return 签名校验结果
     * @throws Exception 签名校验异常
     */
    public static boolean verifySign(JSONObject result, String signType, String platKey) throws Exception {

        Map<String, Object> resultMap =result.toMap();
        // Only the exact key sign is read here, although the filter below drops that key in any
        // letter case.
        Object signValue = resultMap.get(SIGN_KEY);
        String sign = signValue == null ? null : signValue.toString();

        // A missing or null sign yields false instead of an exception.
        if (sign == null) {
            LOGGER.error("缺少签名字段");
            return false;
        }

        // 过滤掉签名字段并排序参数
        Map<String, String> filteredParams = filterAndSortParams(resultMap);

        // 生成待签名的字符串
        String preStr = buildPreSignString(filteredParams);

        // 验证签名
        if (SIGN_TYPE_RSA.equals(signType)) {
            // Only the exact string RSA_1_256 is accepted here; a sign that is not valid Base64
            // makes the decoder throw IllegalArgumentException.
            return RSAUtils.verifySign(RSAUtils.SignatureSuite.SHA256, preStr.getBytes(StandardCharsets.UTF_8), Base64.getDecoder().decode(sign), platKey);
        }
        LOGGER.error("不支持的签名方式: {}", signType);
        return false;
    }

    /**
     * 过滤空值和签名字段，并按字典序排序。
     */
    private static Map<String, String> filterAndSortParams(Map<String, Object> reqParams) {
        // Example: keys amount, Body, note=null and sign give Body then amount, because String
        // order puts upper case before lower case, while note and sign are dropped. Map keys are
        // unique, so the merge function never runs, but this toMap overload needs one in order to
        // take the LinkedHashMap that keeps the sorted order.
        return reqParams.entrySet().stream()
                .filter(entry -> entry.getValue() != null && !SIGN_KEY.equalsIgnoreCase(entry.getKey()))
                .sorted(Map.Entry.comparingByKey())
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> String.valueOf(entry.getValue()),
                        (oldValue, newValue) -> oldValue,
                        LinkedHashMap::new
                ));
    }

    /**
     * 生成待签名的字符串，格式为 key1=value1&key2=value2&...
     */
    private static String buildPreSignString(Map<String, String> params) {
        // Values are encoded but keys are not; an empty map yields an empty string. Example:
        // amount=100 and body "a b" give amount=100&body=a+b.
        return params.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + urlEncode(entry.getValue()))
                .collect(Collectors.joining("&"));
    }

    /**
     * 对参数值进行 URL 编码，编码失败时返回原始值。
     */
    private static String urlEncode(String value) {
        try {
            // UTF-8 form encoding turns spaces into + and & or = into percent escapes, so a value
            // cannot break the key=value&... layout.
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            LOGGER.warn("URL 编码失败: {}", value, e);
            return value; // 如果失败，返回原始值
        }
    }

    /**
     * 校验请求参数是否存在且不为空。
     */
    private void validateParams(JSONObject reqParams) {
        if (reqParams == null || reqParams.isEmpty()) {
            throw new IllegalArgumentException("请求参数不能为空");
        }
    }

    /**
     * 对指定的XML文本字符串进行解析并返回根元素。
     *
     * @param xml   指定的XML文本
     * @param encode 编码
     * @return 该XML文本的根元素
     * @throws DocumentException 当实际的文本内容不能按照XML格式进行解析的时候抛出此异常
     */
    public Element parseXml(String xml,String encode) throws DocumentException {
        // 不进行DTD校验
        SAXReader reader = new SAXReader(false);
        // 禁止外部实体，防止XXE
        try {
            // If the parser rejects a feature, the SAXException is rethrown as DocumentException,
            // so parsing never starts with only part of the protection set.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Keeps the parser from fetching an external DTD named in a DOCTYPE declaration.
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException(e.getMessage(), e);
        }
        InputSource source = new InputSource(new StringReader(xml));
        source.setEncoding(encode);
        // 解析xml文本
        Document doc = reader.read(source);
        // 获取XML根元素
        return doc.getRootElement();
    }
}
