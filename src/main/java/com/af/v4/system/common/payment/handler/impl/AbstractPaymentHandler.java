/*
 * Runs five payment operations (pay, query payment, cancel, refund and query refund) through one
 * fixed sequence: a subclass builds the request JSON from the DTO and config, signs it, sends it
 * and has the response signature checked, then fills the caller's response DTO. The five public
 * methods are final, so subclasses supply only the abstract hooks. signRequest,
 * executePaymentRequest and verifyResponseSign are shared by all five flows, while each flow has
 * its own build and process pair. Inside the try block, a PaymentException becomes that
 * operation's failure code from PaymentStatus with the request echoed as JSON, and any other
 * Exception becomes the literal code SYSTEM_ERROR.
 */
package com.af.v4.system.common.payment.handler.impl;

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
import com.af.v4.system.common.payment.enums.PaymentStatus;
import com.af.v4.system.common.payment.exceptions.PaymentException;
import com.af.v4.system.common.payment.handler.PaymentHandler;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @title 抽象支付处理器类
 * <p></p>
 * <p>实现了 {@link PaymentHandler} 接口，并定义了支付操作的模板方法</p>
 * <p>子类需要实现特定的构建请求参数和处理响应方法</p>
 */
public abstract class AbstractPaymentHandler implements PaymentHandler {

    /**
     * One static logger serves every subclass instance, so log lines carry this abstract class's
     * name rather than the concrete handler's.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractPaymentHandler.class);

    /**
     * 支付方法的模板方法
     *
     * @param payOrderRequest 支付请求参数
     * @param paymentConfig 支付配置信息
     * @return 支付响应结果
     */
    @Override
    public final PayOrderResponse paymentOrder(PayOrderRequest payOrderRequest, JSONObject paymentConfig) {
        // This line is logged before any hook runs, so a start line appears even when building the
        // request fails at once.
        LOGGER.info("开始执行支付请求！");
        // The object is created before the try so that the same instance is returned on success
        // and on both failure paths. processPayOrderResponse must fill it in place, because its
        // return value is discarded and this instance is what the caller receives.
        PayOrderResponse payOrderResponse = new PayOrderResponse();

        // The order build, sign, execute, verify, process matters. signRequest returns nothing, so
        // the signature can reach executePaymentRequest only through changes made to reqParams.
        // Processing runs only after verifyResponseSign returns true; a false result throws a
        // PaymentException that the first catch below handles.
        try {
            // 构建请求参数
            JSONObject reqParams = buildPayOrderRequestParams(payOrderRequest, paymentConfig);
            // 签名请求参数
            signRequest(reqParams, paymentConfig);
            // 执行支付请求
            JSONObject payOrderRes = executePaymentRequest(reqParams, paymentConfig);
            // 验证响应签名
            if (!verifyResponseSign(payOrderRes, paymentConfig)) {
                // 抛出签名验证失败异常
                throw new PaymentException(PaymentStatus.VERIFY_SIGN_FAIL.getCode(), payOrderRequest.toString(), PaymentStatus.VERIFY_SIGN_FAIL.getMessage());
            }
            // 处理支付响应
            processPayOrderResponse(payOrderResponse,payOrderRequest, payOrderRes);
        } catch (PaymentException e) {
            // 逻辑手动抛出的异常错误信息格外丰富
            LOGGER.error("支付失败: 请求报文={}, 响应报文={}, 错误信息={}",
                    e.getRequestJson(), e.getResponseJson(), e.getMessage());
            // Whatever code the PaymentException carried, for example VERIFY_SIGN_FAIL "9997", the
            // caller sees PAY_FAIL "9999". The specific cause survives only in the log line above.
            payOrderResponse.setCode(PaymentStatus.PAY_FAIL.getCode());
            payOrderResponse.setMessage(PaymentStatus.PAY_FAIL.getMessage());
            // The request DTO's toString output is parsed as JSON, so it must be JSON object text.
            // Otherwise org.json throws a JSONException from inside this catch block, which the
            // sibling catch below does not intercept, and it leaves the method.
            payOrderResponse.setRequestJson(new JSONObject(payOrderRequest.toString()));
        } catch (Exception e) {
            // 发生系统异常，记录日志
            LOGGER.error("系统异常: {}", e.getMessage(), e);
            // Any other Exception, such as a runtime error from a subclass hook or its transport,
            // ends here with a code outside PaymentStatus and no requestJson set.
            payOrderResponse.setCode("SYSTEM_ERROR");
            // A null exception message is concatenated as the text "null", giving "系统异常: null".
            payOrderResponse.setMessage("系统异常: " + e.getMessage());

        }

        // If processPayOrderResponse throws after filling some fields, those fields stay on the
        // returned object; the catch overwrites only code and message.
        return payOrderResponse;
    }

    /**
     * 查询支付状态的模板方法
     *
     * @param paymentQueryStatusRequest 查询支付状态请求参数
     * @param paymentConfig 支付配置信息
     * @return 查询支付状态响应结果
     */
    @Override
    public final PaymentQueryStatusResponse queryPaymentStatus(PaymentQueryStatusRequest paymentQueryStatusRequest, JSONObject paymentConfig) {
        // As in paymentOrder, this logs before any hook runs.
        LOGGER.info("开始执行查询订单支付状态请求！");
        // processQueryPaymentStatusResponse must fill this instance, because the template ignores
        // its return value.
        PaymentQueryStatusResponse paymentQueryStatusResponse = new PaymentQueryStatusResponse();

        // The same signRequest, executePaymentRequest and verifyResponseSign serve all five flows,
        // so a subclass's signing and transport must accept every request shape its build methods
        // produce.
        try {
            // 构建请求参数
            JSONObject reqParams = buildQueryPaymentStatusRequestParams(paymentQueryStatusRequest, paymentConfig);
            // 签名请求参数
            signRequest(reqParams, paymentConfig);
            // 执行支付请求
            JSONObject queryPaymentRes = executePaymentRequest(reqParams, paymentConfig);
            // 验证响应签名
            if (!verifyResponseSign(queryPaymentRes, paymentConfig)) {
                // 抛出签名验证失败异常
                throw new PaymentException(PaymentStatus.VERIFY_SIGN_FAIL.getCode(), paymentQueryStatusRequest.toString(), PaymentStatus.VERIFY_SIGN_FAIL.getMessage());
            }
            // 处理支付响应
            processQueryPaymentStatusResponse(paymentQueryStatusResponse,paymentQueryStatusRequest, queryPaymentRes);
        } catch (PaymentException e) {
            // 逻辑手动抛出的异常错误信息格外丰富
            LOGGER.error("查询订单支付状态失败: 请求报文={}, 响应报文={}, 错误信息={}",
                    e.getRequestJson(), e.getResponseJson(), e.getMessage());
            // A signature mismatch or any subclass PaymentException maps to QUERY_ORDER_FAIL
            // "2999". The codes 2001 to 2003 are never set by this template.
            paymentQueryStatusResponse.setCode(PaymentStatus.QUERY_ORDER_FAIL.getCode());
            paymentQueryStatusResponse.setMessage(PaymentStatus.QUERY_ORDER_FAIL.getMessage());
            // The same toString-as-JSON requirement as in paymentOrder applies to the query
            // request.
            paymentQueryStatusResponse.setRequestJson(new JSONObject(paymentQueryStatusRequest.toString()));
        } catch (Exception e) {
            // 发生系统异常，记录日志
            LOGGER.error("系统异常: {}", e.getMessage(), e);
            // Non-PaymentException failures get the SYSTEM_ERROR code and no requestJson, as in
            // the payment flow.
            paymentQueryStatusResponse.setCode("SYSTEM_ERROR");
            paymentQueryStatusResponse.setMessage("系统异常: " + e.getMessage());
        }

        // Any payment state such as SUCCESS_FOR_PAYMENT "8888" or PAYMENT_IN_PROGRESS "8886" can
        // only have been set by processQueryPaymentStatusResponse.
        return paymentQueryStatusResponse;
    }

    /**
     * 撤销订单的模板方法
     *
     * @param cancelPaymentRequest 撤销订单支付请求参数
     * @param paymentConfig 支付配置信息
     * @return 撤销订单支付响应结果
     */
    @Override
    public final CancelPaymentResponse cancelOrder(CancelPaymentRequest cancelPaymentRequest, JSONObject paymentConfig) {
        LOGGER.info("开始执行订单撤销请求！");
        // processCancelOrderResponse fills this object in place, and its return value is not used.
        CancelPaymentResponse cancelPaymentResponse = new CancelPaymentResponse();

        // Cancellation follows the same five steps in the same order, with cancel-specific build
        // and process hooks.
        try {
            // 构建请求参数
            JSONObject reqParams = buildCancelOrderRequestParams(cancelPaymentRequest, paymentConfig);
            // 签名请求参数
            signRequest(reqParams, paymentConfig);
            // 执行支付请求
            JSONObject cancelOrderRes = executePaymentRequest(reqParams, paymentConfig);
            // 验证响应签名
            if (!verifyResponseSign(cancelOrderRes, paymentConfig)) {
                // 抛出签名验证失败异常
                throw new PaymentException(PaymentStatus.VERIFY_SIGN_FAIL.getCode(), cancelPaymentRequest.toString(), PaymentStatus.VERIFY_SIGN_FAIL.getMessage());
            }
            // 处理支付响应
            processCancelOrderResponse(cancelPaymentResponse,cancelPaymentRequest, cancelOrderRes);
        } catch (PaymentException e) {
            // 逻辑手动抛出的异常错误信息格外丰富
            LOGGER.error("订单撤销失败: 请求报文={}, 响应报文={}, 错误信息={}",
                    e.getRequestJson(), e.getResponseJson(), e.getMessage());
            // Failures map to CANCEL_ORDER_FAIL "3999", while CANCEL_ORDER_SUCCESS "3888" can only
            // come from processCancelOrderResponse.
            cancelPaymentResponse.setCode(PaymentStatus.CANCEL_ORDER_FAIL.getCode());
            cancelPaymentResponse.setMessage(PaymentStatus.CANCEL_ORDER_FAIL.getMessage());
            // The cancel request's toString must also be JSON object text, or a JSONException
            // leaves this method.
            cancelPaymentResponse.setRequestJson(new JSONObject(cancelPaymentRequest.toString()));
        } catch (Exception e) {
            // 发生系统异常，记录日志
            LOGGER.error("系统异常: {}", e.getMessage(), e);
            // Any other failure yields the SYSTEM_ERROR code, with the exception text appended to
            // the message.
            cancelPaymentResponse.setCode("SYSTEM_ERROR");
            cancelPaymentResponse.setMessage("系统异常: " + e.getMessage());
        }

        return cancelPaymentResponse;
    }

    /**
     * 订单退款的模板方法
     *
     * @param refundPaymentRequest 退款请求
     * @param paymentConfig 支付配置信息
     * @return 订单退款支付响应结果
     */
    @Override
    public final RefundPaymentResponse refundPayment(RefundPaymentRequest refundPaymentRequest, JSONObject paymentConfig) {
        LOGGER.info("开始执行订单退款请求！");
        // processRefundOrderResponse must write into this instance, because only this object is
        // returned.
        RefundPaymentResponse refundPaymentResponse = new RefundPaymentResponse();

        // The refund flow keeps the same step order; a response that fails verification is never
        // passed to processRefundOrderResponse.
        try {
            // 构建请求参数
            JSONObject reqParams = buildRefundOrderRequestParams(refundPaymentRequest, paymentConfig);
            // 签名请求参数
            signRequest(reqParams, paymentConfig);
            // 执行支付请求
            JSONObject refundPaymentRes = executePaymentRequest(reqParams, paymentConfig);
            // 验证响应签名
            if (!verifyResponseSign(refundPaymentRes, paymentConfig)) {
                // 抛出签名验证失败异常
                throw new PaymentException(PaymentStatus.VERIFY_SIGN_FAIL.getCode(), refundPaymentRequest.toString(), PaymentStatus.VERIFY_SIGN_FAIL.getMessage());
            }
            // 处理支付响应
            processRefundOrderResponse(refundPaymentResponse,refundPaymentRequest, refundPaymentRes);
        } catch (PaymentException e) {
            // 逻辑手动抛出的异常错误信息格外丰富
            LOGGER.error("订单退款失败: 请求报文={}, 响应报文={}, 错误信息={}",
                    e.getRequestJson(), e.getResponseJson(), e.getMessage());
            // Failures map to REFUND_FAIL "4999". Intermediate states such as REFUND_PROCESSING
            // "4887" or REFUND_CHANGE "4866" can only be set by the subclass's processing hook.
            refundPaymentResponse.setCode(PaymentStatus.REFUND_FAIL.getCode());
            refundPaymentResponse.setMessage(PaymentStatus.REFUND_FAIL.getMessage());
            // The refund request's toString must be JSON object text for this parse to succeed.
            refundPaymentResponse.setRequestJson(new JSONObject(refundPaymentRequest.toString()));
        } catch (Exception e) {
            // 发生系统异常，记录日志
            LOGGER.error("系统异常: {}", e.getMessage(), e);
            // Non-PaymentException failures of the refund flow share the SYSTEM_ERROR code used by
            // the other four flows.
            refundPaymentResponse.setCode("SYSTEM_ERROR");
            refundPaymentResponse.setMessage("系统异常: " + e.getMessage());
        }

        return refundPaymentResponse;
    }

    /**
     * 查询订单退款的模板方法
     *
     * @param queryRefundStatusRequest 查询退款状态请求
     * @param paymentConfig 支付配置信息
     * @return 查询订单退款支付响应结果
     */
    @Override
    public final QueryRefundStatusResponse queryRefundStatus(QueryRefundStatusRequest queryRefundStatusRequest, JSONObject paymentConfig) {
        LOGGER.info("开始执行查询退款状态请求！");
        // processQueryRefundStatusResponse fills this instance, because its return value is
        // ignored.
        QueryRefundStatusResponse queryRefundStatusResponse = new QueryRefundStatusResponse();

        // The refund status query uses the same shared signing, transport and verification hooks
        // as the other flows.
        try {
            // 构建请求参数
            JSONObject reqParams = buildQueryRefundStatusRequestParams(queryRefundStatusRequest, paymentConfig);
            // 签名请求参数
            signRequest(reqParams, paymentConfig);
            // 执行支付请求
            JSONObject queryRefundRes = executePaymentRequest(reqParams, paymentConfig);
            // 验证响应签名
            if (!verifyResponseSign(queryRefundRes, paymentConfig)) {
                // 抛出签名验证失败异常
                throw new PaymentException(PaymentStatus.VERIFY_SIGN_FAIL.getCode(), queryRefundStatusRequest.toString(), PaymentStatus.VERIFY_SIGN_FAIL.getMessage());
            }
            // 处理支付响应
            processQueryRefundStatusResponse(queryRefundStatusResponse,queryRefundStatusRequest, queryRefundRes);
        } catch (PaymentException e) {
            // 逻辑手动抛出的异常错误信息格外丰富
            LOGGER.error("查询退款状态失败: 请求报文={}, 响应报文={}, 错误信息={}",
                    e.getRequestJson(), e.getResponseJson(), e.getMessage());
            // Signature mismatch and subclass PaymentExceptions become QUERY_REFUND_FAIL "5999";
            // QUERY_REFUND_SUCCESS "5888" can only come from the processing hook.
            queryRefundStatusResponse.setCode(PaymentStatus.QUERY_REFUND_FAIL.getCode());
            queryRefundStatusResponse.setMessage(PaymentStatus.QUERY_REFUND_FAIL.getMessage());
            // As in the other flows, the request's toString must parse as a JSON object.
            queryRefundStatusResponse.setRequestJson(new JSONObject(queryRefundStatusRequest.toString()));
        } catch (Exception e) {
            // 发生系统异常，记录日志
            LOGGER.error("系统异常: {}", e.getMessage(), e);
            queryRefundStatusResponse.setCode("SYSTEM_ERROR");
            queryRefundStatusResponse.setMessage("系统异常: " + e.getMessage());
        }

        // Fields filled by processQueryRefundStatusResponse before a later exception remain on the
        // returned object, because both catches overwrite only the code and the message.
        return queryRefundStatusResponse;
    }


    /**
     * 构建支付请求参数
     *
     * @param payOrderRequest 支付请求参数
     * @param paymentConfig 支付配置信息
     * @return 支付请求的 JSON 格式参数
     */
    protected abstract JSONObject buildPayOrderRequestParams(PayOrderRequest payOrderRequest, JSONObject paymentConfig);

    /**
     * 处理支付响应并返回支付响应对象
     *
     * @param payOrderResponse 支付响应参数
     * @param payOrderRequest 支付请求参数
     * @param responseJson 响应的 JSON 数据
     * @return {@link PayOrderResponse} 支付响应方法类
     */
    protected abstract PayOrderResponse processPayOrderResponse(PayOrderResponse payOrderResponse, PayOrderRequest payOrderRequest, JSONObject responseJson);

    /**
     * 构建查询支付状态的支付请求参数
     *
     * @param paymentQueryStatusRequest 查询支付状态请求参数
     * @param paymentConfig 支付配置信息
     * @return 查询支付状态请求的 JSON 格式参数
     */
    protected abstract JSONObject buildQueryPaymentStatusRequestParams(PaymentQueryStatusRequest paymentQueryStatusRequest, JSONObject paymentConfig);

    /**
     * 处理查询支付状态响应
     *
     * @param paymentQueryStatusResponse 查询支付状态响应数据
     * @param paymentQueryStatusRequest 查询支付状态请求参数
     * @param responseJson 查询支付状态响应的 JSON 数据
     * @return {@link PaymentQueryStatusResponse} 查询支付状态响应类
     */
    protected abstract PaymentQueryStatusResponse processQueryPaymentStatusResponse(PaymentQueryStatusResponse paymentQueryStatusResponse, PaymentQueryStatusRequest paymentQueryStatusRequest, JSONObject responseJson);

    /**
     * 构建撤销订单的请求参数
     *
     * @param cancelPaymentRequest 撤销订单请求参数
     * @param paymentConfig 支付配置信息
     * @return 撤销订单请求的 JSON 格式参数
     */
    protected abstract JSONObject buildCancelOrderRequestParams(CancelPaymentRequest cancelPaymentRequest, JSONObject paymentConfig);

    /**
     * 处理撤销订单响应
     *
     * @param cancelPaymentResponse 撤销订单响应数据
     * @param cancelPaymentRequest 撤销订单请求参数
     * @param responseJson 撤销订单响应的 JSON 数据
     * @return {@link CancelPaymentResponse} 撤销订单响应类
     */
    protected abstract CancelPaymentResponse processCancelOrderResponse(CancelPaymentResponse cancelPaymentResponse, CancelPaymentRequest cancelPaymentRequest, JSONObject responseJson);

    /**
     * 构建订单退款请求参数
     *
     * @param refundPaymentRequest 退款请求参数
     * @param paymentConfig 支付配置信息
     * @return 退款订单请求的 JSON 格式参数
     */
    protected abstract JSONObject buildRefundOrderRequestParams(RefundPaymentRequest refundPaymentRequest, JSONObject paymentConfig);

    /**
     * 处理订单退款响应
     *
     * @param refundPaymentResponse 退款订单响应数据
     * @param refundPaymentRequest 退款订单请求参数
     * @param responseJson 退款订单响应的 JSON 数据
     * @return {@link RefundPaymentResponse} 退款订单响应类
     */
    protected abstract RefundPaymentResponse processRefundOrderResponse(RefundPaymentResponse refundPaymentResponse, RefundPaymentRequest refundPaymentRequest, JSONObject responseJson);

    /**
     * 构建查询退款状态请求参数
     *
     * @param queryRefundStatusRequest 查询退款状态请求参数
     * @param paymentConfig 支付配置信息
     * @return 查询退款请求的 JSON 格式参数
     */
    protected abstract JSONObject buildQueryRefundStatusRequestParams(QueryRefundStatusRequest queryRefundStatusRequest, JSONObject paymentConfig);

    /**
     * 处理查询退款状态响应
     *
     * @param queryRefundStatusResponse 查询退款状态响应数据
     * @param queryRefundStatusRequest 查询退款状态请求参数
     * @param responseJson 查询退款订单响应的 JSON 数据
     * @return {@link QueryRefundStatusResponse} 查询退款状态响应类
     */
    protected abstract QueryRefundStatusResponse processQueryRefundStatusResponse(QueryRefundStatusResponse queryRefundStatusResponse, QueryRefundStatusRequest queryRefundStatusRequest, JSONObject responseJson);

    /**
     * 对请求参数进行签名
     *
     * @param reqParams 请求的 JSON 数据
     * @param paymentConfig 支付配置信息
     */
    protected abstract void signRequest(JSONObject reqParams, JSONObject paymentConfig);

    /**
     * 执行支付请求
     *
     * @param reqParams 请求参数的 JSON 数据
     * @param paymentConfig 支付配置信息
     * @return 执行请求后的 JSON 响应数据
     */
    protected abstract JSONObject executePaymentRequest(JSONObject reqParams, JSONObject paymentConfig);

    /**
     * 验证响应签名
     *
     * @param responseJson 响应的 JSON 数据
     * @param paymentConfig 支付配置信息
     * @return 如果签名有效则返回 true，否则返回 false
     */
    protected abstract boolean verifyResponseSign(JSONObject responseJson, JSONObject paymentConfig);

}
