/*
 * Unchecked exception that the payment flow throws instead of filling a response. It carries a
 * PaymentStatus code, the request and, when known, the response, both as JSON text. The tests see
 * it for a missing handler and for a timeout.
 */
package com.af.v4.system.common.payment.exceptions;

/**
 * @title 支付异常类
 * <p></p>
 * <p>携带状态码、请求报文和响应报文的非受检异常。</p>
 * <p>状态码取自 {@code PaymentStatus}。</p>
 */
public class PaymentException extends RuntimeException {
    /**
     * 状态码
     */
    private final String code;
    /**
     * 请求报文
     */
    private final String requestJson;
    /**
     * 响应报文
     */
    private final String responseJson;

    /**
     * 构造支付异常，不带响应报文。
     *
     * @param code        状态码
     * @param requestJson 请求报文
     * @param message     错误信息
     */
    public PaymentException(String code, String requestJson, String message) {
        // Delegates with a null response text, so getResponseJson returns null for exceptions
        // built this way.
        this(code, requestJson, null, message);
    }

    /**
     * 构造支付异常，带银行的响应报文。
     *
     * @param code         状态码
     * @param requestJson  请求报文
     * @param responseJson 响应报文
     * @param message      错误信息
     */
    public PaymentException(String code, String requestJson, String responseJson, String message) {
        // The message goes to RuntimeException, so getMessage returns it; the missing-handler test
        // expects it to name the bank and the integration type.
        super(message);
        this.code = code;
        this.requestJson = requestJson;
        this.responseJson = responseJson;
    }

    public String getCode() {
        return code;
    }

    public String getRequestJson() {
        return requestJson;
    }

    public String getResponseJson() {
        return responseJson;
    }
}
