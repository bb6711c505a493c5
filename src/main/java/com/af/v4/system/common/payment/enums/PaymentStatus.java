package com.af.v4.system.common.payment.enums;

/**
 * 支付 状态码与状态描述
 * </p>
 * <p>
 * 包含各种支付操作的状态码及描述：
 * <p></p>
 * <ul>
 * <li>交易成功</li>
 *     <p>{@link #PAY_SUCCESS 交易成功}</p>
 *     <p>{@link #PAY_FAIL 交易失败}</p>
 *     <p>{@link #COMMUNICATION_FAIL 通信失败}</p>
 *     <p>{@link #VERIFY_SIGN_FAIL 验签失败}</p>
 *     <p>{@link #CONNECT_TIME_OUT 交易超时}</p>
 *     <p>{@link #SIGN_FAIL 签名失败}</p>
 *     <p>{@link #REFUND_FOR_PAYMENT 转入退款}</p>
 *     <p>{@link #SUCCESS_FOR_PAYMENT 支付成功}</p>
 *     <p>{@link #CANCEL_FOR_PAYMENT 订单无效}</p>
 *     <p>{@link #PAYMENT_IN_PROGRESS 支付中}</p>
 *     <p>{@link #NOT_FOR_PAYMENT 未支付}</p>
 *     <p>{@link #FAIL_FOR_PAYMENT 支付失败}</p>
 *     <p></p>
 * <li>支付异常</li>
 *     <p>{@link #PAY_ORDER_TIMEOUT 支付订单超时}</p>
 *     <p>{@link #PAY_ORDER_FAILURE 支付订单失败}</p>
 *     <p>{@link #PAY_ORDER_BUILD_REQUEST_PARAM_ERROR 支付请求参数构建异常}</p>
 *     <p>{@link #PAY_ORDER_BUILD_RESPONSE_PARAM_ERROR 支付响应参数构建异常}</p>
 *     <p>{@link #PAY_ORDER_ERROR 支付订单异常}</p>
 *     <p></p>
 * <li>查询订单支付状态异常</li>
 *     <p>{@link #QUERY_ORDER_TIMEOUT 查询订单支付状态超时}</p>
 *     <p>{@link #QUERY_ORDER_BUILD_REQUEST_PARAM_ERROR 构建查询订单支付状态请求参数异常}</p>
 *     <p>{@link #QUERY_ORDER_BUILD_RESPONSE_PARAM_ERROR 构建查询订单支付状态返回参数异常}</p>
 *     <p>{@link #QUERY_ORDER_FAIL 查询订单支付状态失败}</p>
 *     <p></p>
 * <li>撤销订单异常</li>
 *     <p>{@link #CANCEL_ORDER_TIMEOUT 撤销订单超时}</p>
 *     <p>{@link #CANCEL_ORDER_BUILD_REQUEST_PARAM_ERROR 撤销订单请求参数构建异常}</p>
 *     <p>{@link #CANCEL_ORDER_BUILD_RESPONSE_PARAM_ERROR 撤销订单响应参数构建异常}</p>
 *     <p>{@link #CANCEL_ORDER_SUCCESS 撤销成功}</p>
 *     <p>{@link #CANCEL_ORDER_FAIL 撤销失败}</p>
 *     <p></p>
 * <li>退款异常</li>
 *     <p>{@link #REFUND_TIMEOUT 退款超时}</p>
 *     <p>{@link #REFUND_BUILD_REQUEST_PARAM_ERROR 退款请求参数构建异常}</p>
 *     <p>{@link #REFUND_BUILD_RESPONSE_PARAM_ERROR 退款返回参数构建异常}</p>
 *     <p>{@link #REFUND_FAIL 退款失败}</p>
 *     <p>{@link #REFUND_SUCCESS 退款成功}</p>
 *     <p>{@link #REFUND_PROCESSING 退款中}</p>
 *     <p>{@link #REFUND_CHANGE 转入代发-无法通过接口退款，只能人工处理}</p>
 *     <p></p>
 * <li>查询退款状态异常</li>
 *     <p>{@link #QUERY_REFUND_TIMEOUT 查询退款状态超时}</p>
 *     <p>{@link #QUERY_REFUND_BUILD_REQUEST_PARAM_ERROR 构建查询退款状态请求参数异常}</p>
 *     <p>{@link #QUERY_REFUND_BUILD_RESPONSE_PARAM_ERROR 构建查询退款状态返回参数异常}</p>
 *     <p>{@link #QUERY_REFUND_SUCCESS 查询退款状态成功}</p>
 *     <p>{@link #QUERY_REFUND_FAIL 查询退款状态失败}</p>
 * </ul>
 */
public enum PaymentStatus {
    /**
     * 交易成功
     */
    PAY_SUCCESS("0000","交易成功"),
    /**
     * The leading digit groups the codes. 9xxx covers call outcomes, 888x order states, and 1xxx
     * to 5xxx pay, order query, cancel, refund and refund query. Within a group, x888 marks
     * success and x999 failure.
     */
    PAY_FAIL("9999","交易失败"),
    COMMUNICATION_FAIL("9998","通信失败"),
    VERIFY_SIGN_FAIL("9997","验签失败"),
    CONNECT_TIME_OUT("9996","交易超时"),
    SIGN_FAIL("9995","签名失败"),
    /**
     * Codes are not unique: this shares 9995 with SIGN_FAIL, so a code string alone cannot tell
     * the two apart; compare constants instead.
     */
    INVALID_CONNECTION_METHOD_OR_BANK_NAME("9995","无效的对接方式或银行名称"),
    REFUND_FOR_PAYMENT("8889","转入退款"),
    /**
     * Separate from PAY_SUCCESS ("0000"): the 888x values name order states such as paid, in
     * progress or unpaid, not the outcome of the call.
     */
    SUCCESS_FOR_PAYMENT("8888","支付成功"),
    CANCEL_FOR_PAYMENT("8887","订单无效"),
    PAYMENT_IN_PROGRESS("8886","支付中"),
    NOT_FOR_PAYMENT("8885","未支付"),
    FAIL_FOR_PAYMENT("8884","支付失败"),
    /**
     * 支付异常
     */
    PAY_ORDER_TIMEOUT("1001","支付订单处理超时，请稍候重试"),
    PAY_ORDER_FAILURE("1002","支付处理失败，请稍后重试"),
    PAY_ORDER_BUILD_REQUEST_PARAM_ERROR("1003","构建支付订单请求参数异常"),
    PAY_ORDER_BUILD_RESPONSE_PARAM_ERROR("1004","构建支付订单返回参数异常"),
    PAY_ORDER_ERROR("1500","支付订单请求异常！"),

    /**
     * 查询订单支付状态异常
     */
    QUERY_ORDER_TIMEOUT("2001","查询订单支付状态处理超时，请稍候重试"),
    QUERY_ORDER_BUILD_REQUEST_PARAM_ERROR("2002","构建查询订单支付状态请求参数异常"),
    QUERY_ORDER_BUILD_RESPONSE_PARAM_ERROR("2003","构建查询订单支付状态返回参数异常"),
    QUERY_ORDER_FAIL("2999","查询订单支付状态失败，请稍候重试"),

    /**
     * 撤销订单异常
     */
    CANCEL_ORDER_TIMEOUT("3001","撤销订单处理超时，请稍候重试"),
    CANCEL_ORDER_BUILD_REQUEST_PARAM_ERROR("3002","构建撤销订单请求参数异常"),
    CANCEL_ORDER_BUILD_RESPONSE_PARAM_ERROR("3003","构建撤销订单返回参数异常"),
    CANCEL_ORDER_SUCCESS("3888","撤销成功"),
    CANCEL_ORDER_FAIL("3999","撤销失败"),

    /**
     * 退款异常
     */
    REFUND_TIMEOUT("4001","退款处理超时，请稍候重试"),
    REFUND_BUILD_REQUEST_PARAM_ERROR("4002","构建退款请求参数异常"),
    REFUND_BUILD_RESPONSE_PARAM_ERROR("4003","构建退款返回参数异常"),
    REFUND_SUCCESS("4888","退款成功"),
    REFUND_FAIL("4999","退款失败"),
    REFUND_PROCESSING("4887","退款中"),
    REFUND_CHANGE("4866","转入代发-无法通过接口退款，只能人工处理"),

    /**
     * 查询退款状态异常
     */
    QUERY_REFUND_TIMEOUT("5001","退款状态查询处理超时，请稍候重试"),
    QUERY_REFUND_BUILD_REQUEST_PARAM_ERROR("5002","构建退款状态查询请求参数异常"),
    QUERY_REFUND_BUILD_RESPONSE_PARAM_ERROR("5003","构建退款状态查询返回参数异常"),
    QUERY_REFUND_SUCCESS("5888","退款状态查询成功"),
    QUERY_REFUND_FAIL("5999","退款状态查询失败");

    /**
     * Codes are strings, so "0000" keeps its leading zeros; compare with equals, not numerically.
     */
    private final String code;
    private final String message;

    PaymentStatus(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
