package com.af.v4.system.common.payment.handler;

import com.af.v4.system.common.payment.dto.CancelPaymentRequest;
import com.af.v4.system.common.payment.dto.CancelPaymentResponse;
import com.af.v4.system.common.payment.dto.PayOrderRequest;
import com.af.v4.system.common.payment.dto.PayOrderResponse;
import com.af.v4.system.common.payment.dto.PaymentQueryStatusRequest;
import com.af.v4.system.common.payment.dto.PaymentQueryStatusResponse;
import com.af.v4.system.common.payment.dto.QueryRefundStatusRequest;
import com.af.v4.system.common.payment.dto.QueryRefundStatusResponse;
import com.af.v4.system.common.payment.dto.RefundPaymentRequest;
import com.af.v4.system.common.payment.dto.RefundPaymentResponse;

import org.json.JSONObject;

/**
 * 支付处理器接口类
 * <p></p>
 * <p>定义支付相关的操作接口方法</p>
 * <p>{@link #paymentOrder 支付订单方法}</p>
 * <p>{@link #queryPaymentStatus 查询支付状态方法}</p>
 * <p>{@link #cancelOrder 取消订单方法}</p>
 * <p>{@link #refundPayment 退款方法}</p>
 * <p>{@link #queryRefundStatus 查询退款状态方法}</p>
 */
public interface PaymentHandler {
    /**
     * 支付订单方法
     *
     * @param payOrderRequest 支付请求参数
     * @param paymentConfig 支付配置信息
     * @return 支付响应结果
     */
    PayOrderResponse paymentOrder(PayOrderRequest payOrderRequest, JSONObject paymentConfig);

    /**
     * 查询支付状态方法
     *
     * @param paymentQueryStatusRequest 查询支付状态请求参数
     * @param paymentConfig       支付配置信息，{@link JSONObject} 对象
     * @return 查询支付状态响应结果
     */
    PaymentQueryStatusResponse queryPaymentStatus(PaymentQueryStatusRequest paymentQueryStatusRequest, JSONObject paymentConfig);


    /**
     * 取消订单方法
     *
     * @param cancelPaymentRequest 取消支付请求参数
     * @param paymentConfig         支付配置信息，{@link JSONObject} 对象
     * @return 取消支付响应结果
     */
    CancelPaymentResponse cancelOrder(CancelPaymentRequest cancelPaymentRequest, JSONObject paymentConfig);

    /**
     * 退款方法
     *
     * @param refundPaymentRequest 退款请求参数
     * @param paymentConfig       支付配置信息，{@link JSONObject} 对象
     * @return 退款响应结果
     */
    RefundPaymentResponse refundPayment(RefundPaymentRequest refundPaymentRequest, JSONObject paymentConfig);

    /**
     * 查询退款状态方法
     *
     * @param queryRefundStatusRequest 查询退款状态请求参数
     * @param paymentConfig       支付配置信息，{@link JSONObject} 对象
     * @return 查询退款状态响应结果
     */
    QueryRefundStatusResponse queryRefundStatus(QueryRefundStatusRequest queryRefundStatusRequest, JSONObject paymentConfig);
}
