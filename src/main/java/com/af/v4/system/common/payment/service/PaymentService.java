/*
 * Runs five payment operations (pay, payment query, cancel, refund, refund query) against the bank
 * and integration type fixed at construction. Each request method looks up a handler through
 * PaymentHandlerFactory, runs the handler call with the stored JSON config on a shared thread
 * pool, and waits at most TIMEOUT_SECONDS for it. A timeout becomes a PaymentException with the
 * CONNECT_TIME_OUT code, and any other failure becomes one with the PAY_ORDER_ERROR code, both
 * carrying request.toString(). generateOrderNumber stands apart from this handler path.
 */
package com.af.v4.system.common.payment.service;

import com.af.v4.system.common.payment.config.PaymentConfig;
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
import com.af.v4.system.common.payment.enums.BankName;
import com.af.v4.system.common.payment.enums.IntegrationType;
import com.af.v4.system.common.payment.enums.PaymentStatus;
import com.af.v4.system.common.payment.exceptions.PaymentException;
import com.af.v4.system.common.payment.factory.PaymentHandlerFactory;
import com.af.v4.system.common.payment.handler.PaymentHandler;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * @description: 支付服务类
 **/
@Service
public class PaymentService {
    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentService.class);

    /**
     * Each request method's Future.get uses this same limit, whether it pays, queries, cancels or
     * refunds.
     */
    private static final int TIMEOUT_SECONDS = 5;  // 设置超时时间为5秒
    /**
     * One cached pool per service instance, shared by all five request methods; it reuses an idle
     * thread or starts a new one, so concurrent requests do not queue behind each other.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * 支付配置参数
     */
    private final JSONObject paymentConfig;
    /**
     * 接入方式
     */
    private final IntegrationType integrationType;
    /**
     * 银行名称
     */
    private final BankName bankName;
    /**
     * 构造函数，初始化支付服务
     * @param paymentConfig 支付配置对象
     */
    private PaymentService(PaymentConfig paymentConfig) {
        // All three settings are read once here and passed unchanged to every handler lookup and
        // call, so an instance always talks to one bank through one integration type.
        this.paymentConfig = paymentConfig.paymentConfig;
        this.integrationType = paymentConfig.integrationType;
        this.bankName = paymentConfig.bankName;
    }


    /**
     * 处理支付请求。
     *
     * @param request PayOrderRequest 对象，包含支付请求的信息
     * @return PayOrderResponse 对象，包含支付响应的信息
     * @throws PaymentException 如果发生支付异常，则抛出该异常
     */
    public PayOrderResponse processPayment(PayOrderRequest request)  {
        try {

            // The handler is looked up again on every call; a PaymentException from the lookup is
            // also caught by the catch (Exception) branch below and rewrapped with the
            // PAY_ORDER_ERROR code and its message.
            PaymentHandler handler = getPaymentHandler(bankName, integrationType);

            // The handler runs on a pool thread so that the caller's wait can be bounded; the
            // lambda captures request and paymentConfig by reference.
            Future<PayOrderResponse> future = executorService.submit(() -> handler.paymentOrder(request, paymentConfig));

            // Blocks for at most 5 seconds; a handler failure arrives as ExecutionException and an
            // interrupt as InterruptedException, and both fall into the generic catch.
            return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);

        } catch (TimeoutException e) {

            // Only a TimeoutException from future.get leads here; the status message, not the
            // exception text, becomes the detail.
            throw new PaymentException(
                    PaymentStatus.CONNECT_TIME_OUT.getCode(),
                    request.toString()
                    , PaymentStatus.CONNECT_TIME_OUT.getMessage());
        } catch (Exception e) {

            // ExecutionException's message is the cause's toString, so the handler's own exception
            // class and text reach the detail.
            throw new PaymentException(
                    PaymentStatus.PAY_ORDER_ERROR.getCode(),
                    request.toString()
                    , e.getMessage());
        }
    }

    /**
     * 查询支付状态
     *
     * @param request 包含查询支付状态的请求参数
     * @return 查询支付状态的响应结果
     */
    public PaymentQueryStatusResponse queryPaymentStatus(PaymentQueryStatusRequest request) {
        try {
            PaymentHandler handler = getPaymentHandler(bankName, integrationType);

            Future<PaymentQueryStatusResponse> future = executorService.submit(() -> handler.queryPaymentStatus(request, paymentConfig));

            return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);

        } catch (TimeoutException e) {

            throw new PaymentException(
                    PaymentStatus.CONNECT_TIME_OUT.getCode(),
                    request.toString()
                    , PaymentStatus.CONNECT_TIME_OUT.getMessage());
        } catch (Exception e) {

            // Status queries reuse the PAY_ORDER_ERROR code, which every one of the five request
            // methods uses for non-timeout failures.
            throw new PaymentException(
                    PaymentStatus.PAY_ORDER_ERROR.getCode(),
                    request.toString()
                    , e.getMessage());
        }
    }

    /**
     * 取消支付订单
     *
     * @param request 包含取消支付订单的请求参数
     * @return 取消支付订单的响应结果
     */
    public CancelPaymentResponse cancelPayment(CancelPaymentRequest request) {
        try {
            PaymentHandler handler = getPaymentHandler(bankName, integrationType);

            // Delegates to the handler's cancelOrder, with the same 5-second bound.
            Future<CancelPaymentResponse> future = executorService.submit(() -> handler.cancelOrder(request, paymentConfig));

            return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);

        } catch (TimeoutException e) {

            throw new PaymentException(
                    PaymentStatus.CONNECT_TIME_OUT.getCode(),
                    request.toString()
                    , PaymentStatus.CONNECT_TIME_OUT.getMessage());
        } catch (Exception e) {

            throw new PaymentException(
                    PaymentStatus.PAY_ORDER_ERROR.getCode(),
                    request.toString()
                    , e.getMessage());
        }
    }

    /**
     * 退款支付
     *
     * @param request 包含退款支付的请求参数
     * @return 退款支付的响应结果
     */
    public RefundPaymentResponse refundPayment(RefundPaymentRequest request) {
        try {
            PaymentHandler handler = getPaymentHandler(bankName, integrationType);

            Future<RefundPaymentResponse> future = executorService.submit(() -> handler.refundPayment(request, paymentConfig));

            return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);

        } catch (TimeoutException e) {

            throw new PaymentException(
                    PaymentStatus.CONNECT_TIME_OUT.getCode(),
                    request.toString()
                    , PaymentStatus.CONNECT_TIME_OUT.getMessage());
        } catch (Exception e) {

            throw new PaymentException(
                    PaymentStatus.PAY_ORDER_ERROR.getCode(),
                    request.toString()
                    , e.getMessage());
        }
    }

    /**
     * 查询退款状态
     *
     * @param request 包含查询退款状态的请求参数
     * @return 查询退款状态的响应结果
     */
    public QueryRefundStatusResponse queryRefundStatus(QueryRefundStatusRequest request) {
        try {
            PaymentHandler handler = getPaymentHandler(bankName, integrationType);

            // Uses the same submit-and-wait path and the same error mapping as the other four
            // request methods.
            Future<QueryRefundStatusResponse> future = executorService.submit(() -> handler.queryRefundStatus(request, paymentConfig));

            return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);

        } catch (TimeoutException e) {

            throw new PaymentException(
                    PaymentStatus.CONNECT_TIME_OUT.getCode(),
                    request.toString()
                    , PaymentStatus.CONNECT_TIME_OUT.getMessage());
        } catch (Exception e) {

            throw new PaymentException(
                    PaymentStatus.PAY_ORDER_ERROR.getCode(),
                    request.toString()
                    , e.getMessage());
        }
    }




    /**
     * 获取支付处理器
     *
     * @param bankName        银行名称
     * @param integrationType 接入方式
     * @return 支付处理器
     */
    private PaymentHandler getPaymentHandler(BankName bankName, IntegrationType integrationType) {
        try {
            // 获取处理器，如果找不到则会抛出异常
            return PaymentHandlerFactory.getHandler(bankName, integrationType);
        } catch (PaymentException e) {
            // The factory's exception is replaced by one with the
            // INVALID_CONNECTION_METHOD_OR_BANK_NAME code; "{}" fills the request-detail slot
            // because no request is at hand here.
            throw new PaymentException(
                    PaymentStatus.INVALID_CONNECTION_METHOD_OR_BANK_NAME.getCode(),
                    "{}",
                    PaymentStatus.INVALID_CONNECTION_METHOD_OR_BANK_NAME.getMessage());
        }
    }


    /**
     * 生成订单号。
     *
     * @return 生成的订单号，格式为 "ORD-" + UUID 的前16位，且删除 UUID 中的横杠并转换为大写字符串。
     */
    public String generateOrderNumber() {
        // A UUID string has 36 characters, four of them hyphens; removing the hyphens leaves 32
        // hex digits, the first 16 are kept and upper-cased, so the result is always 20
        // characters: ORD- plus 16 characters from 0-9 and A-F.
        return "ORD-" + UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16).toUpperCase();
    }

}
