/*
 * Mutable result for a payment. The handler sets code and message, and requestJson is filled only
 * on failure, such as a rejected bank signature; it is null after success, as the tests check.
 */
package com.af.v4.system.common.payment.dto;

import org.json.JSONObject;

/**
 * @title 支付响应结果类
 * <p></p>
 * <p>由处理器的模板方法填充状态码、描述，失败时回显请求报文。</p>
 */
public class PayOrderResponse {
    /**
     * 状态码，见 {@code PaymentStatus}
     */
    private String code;
    /**
     * 状态描述
     */
    private String message;
    /**
     * 请求报文，处理失败时回显
     */
    private JSONObject requestJson;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public JSONObject getRequestJson() {
        return requestJson;
    }

    public void setRequestJson(JSONObject requestJson) {
        this.requestJson = requestJson;
    }
}
