/*
 * Tests PaymentService, built through Spring for the BOC and DIRECT pair, by driving all five
 * operations through TestHandler. TestHandler signs requests with the merchant key and also plays
 * the bank: it verifies them and signs a reply with the bank key. Keys and the service are created
 * once per class, while a fresh handler is registered before each test, so its mode starts at
 * "ok". The mode field selects the failure paths: a tampered reply, a thrown exception or a
 * six-second delay. Other cases cover order numbers, factory lookup, bank name lookup and an
 * unregistered pair.
 */
package com.af.v4.system.common.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import com.af.v4.system.common.payment.handler.impl.AbstractPaymentHandler;
import com.af.v4.system.common.payment.service.PaymentService;
import com.af.v4.system.common.payment.utils.SignUtils;

import java.math.BigDecimal;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 通过 Spring 组装的 {@link PaymentService} 测试五种支付操作及其失败路径。
 */
class PaymentServiceTest {

    /**
     * Static because TestHandler reads both key pairs directly when it plays the bank.
     */
    private static KeyPair merchantKeys;
    private static KeyPair bankKeys;
    /**
     * Built before any handler is registered, so the service must find the handler each time a
     * call runs.
     */
    private static PaymentService service;
    /**
     * Replaced before every test, which also resets mode.
     */
    private TestHandler handler;

    @BeforeAll
    static void setUp() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        merchantKeys = generator.generateKeyPair();
        bankKeys = generator.generateKeyPair();
        service = serviceFor(BankName.BOC, IntegrationType.DIRECT);
    }

    @BeforeEach
    void registerHandler() {
        handler = new TestHandler();
        // Overwrites the previous test's handler for the same pair in the static factory.
        PaymentHandlerFactory.registerHandler(BankName.BOC, IntegrationType.DIRECT, handler);
    }

    private static PaymentService serviceFor(BankName bankName, IntegrationType integrationType) {
        // Uses the same key names that the handler reads in signRequest and verifyResponseSign.
        JSONObject settings = new JSONObject()
                .put("merchantPrivateKey", encode(merchantKeys.getPrivate().getEncoded()))
                .put("bankPublicKey", encode(bankKeys.getPublic().getEncoded()));
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Each call builds its own context, giving one service per bank and integration type;
        // these contexts are never closed.
        context.registerBean(PaymentConfig.class, () -> new PaymentConfig(bankName, integrationType, settings));
        context.register(PaymentService.class);
        context.refresh();
        return context.getBean(PaymentService.class);
    }

    private static String encode(byte[] key) {
        return Base64.getEncoder().encodeToString(key);
    }

    private static PayOrderRequest payRequest(String orderNo) {
        PayOrderRequest request = new PayOrderRequest();
        request.setOrderNo(orderNo);
        // The amount 100.5 flows through the request JSON and the bank reply into the message as
        // "100.5".
        request.setAmount(new BigDecimal("100.5"));
        return request;
    }

    @Test
    void payRunsEveryStepAndReturnsTheProcessedResponse() {
        PayOrderResponse response = service.processPayment(payRequest("ORD-1"));

        assertEquals(PaymentStatus.PAY_SUCCESS.getCode(), response.getCode());
        // describe joins the order number and the amount with one space: "ORD-1" + " " + "100.5".
        assertEquals("ORD-1 100.5", response.getMessage());
        // Null after success, since only failures echo the request.
        assertNull(response.getRequestJson());
    }

    @Test
    void queryPaymentStatusAnswersForTheOrder() {
        PaymentQueryStatusRequest request = new PaymentQueryStatusRequest();
        request.setOrderNo("ORD-2");

        PaymentQueryStatusResponse response = service.queryPaymentStatus(request);

        assertEquals(PaymentStatus.SUCCESS_FOR_PAYMENT.getCode(), response.getCode());
        // Queries send no amount, so the reply has none and the message is the order number alone.
        assertEquals("ORD-2", response.getMessage());
    }

    @Test
    void cancelPaymentAnswersForTheOrder() {
        CancelPaymentRequest request = new CancelPaymentRequest();
        request.setOrderNo("ORD-3");

        CancelPaymentResponse response = service.cancelPayment(request);

        assertEquals(PaymentStatus.CANCEL_ORDER_SUCCESS.getCode(), response.getCode());
        assertEquals("ORD-3", response.getMessage());
    }

    @Test
    void refundPaymentAnswersForTheOrderAndAmount() {
        RefundPaymentRequest request = new RefundPaymentRequest();
        request.setOrderNo("ORD-4");
        request.setAmount(new BigDecimal("30"));

        RefundPaymentResponse response = service.refundPayment(request);

        assertEquals(PaymentStatus.REFUND_SUCCESS.getCode(), response.getCode());
        // The refund amount is echoed, hence "ORD-4 30".
        assertEquals("ORD-4 30", response.getMessage());
    }

    @Test
    void queryRefundStatusAnswersForTheOrder() {
        QueryRefundStatusRequest request = new QueryRefundStatusRequest();
        request.setOrderNo("ORD-5");

        QueryRefundStatusResponse response = service.queryRefundStatus(request);

        assertEquals(PaymentStatus.QUERY_REFUND_SUCCESS.getCode(), response.getCode());
        assertEquals("ORD-5", response.getMessage());
    }

    @Test
    void generateOrderNumberGivesANewUpperCaseHexNumber() {
        String first = service.generateOrderNumber();

        assertTrue(first.matches("ORD-[0-9A-F]{16}"), first);
        // Two calls in a row must give different numbers.
        assertNotEquals(first, service.generateOrderNumber());
    }

    @Test
    void factoryReturnsTheRegisteredHandlerAndRejectsAnUnknownPair() {
        assertSame(handler, PaymentHandlerFactory.getHandler(BankName.BOC, IntegrationType.DIRECT));
        // No handler is ever registered for CMB with AGGREGATE.
        assertThrows(RuntimeException.class, () -> PaymentHandlerFactory.getHandler(BankName.CMB, IntegrationType.AGGREGATE));
    }

    @Test
    void findByNameMatchesTheChineseNameOnly() {
        assertEquals(BankName.BOC, BankName.findByName("中国银行"));
        // Only the Chinese name matches; the constant's own name is rejected.
        assertThrows(IllegalArgumentException.class, () -> BankName.findByName("BOC"));
    }

    @Test
    void failedSignatureCheckGivesPayFailWithTheRequestEchoed() {
        // The reply's code is changed after the bank signed it, so the signature check fails.
        handler.mode = "tamper";

        PayOrderResponse response = service.processPayment(payRequest("ORD-6"));

        assertEquals(PaymentStatus.PAY_FAIL.getCode(), response.getCode());
        // The echoed request is the signed parameters, so the order number and amount can be read
        // from it.
        assertEquals("ORD-6", response.getRequestJson().getString("orderNo"));
        // BigDecimal equals compares scale, so the echoed value must be exactly 100.5, not 100.50.
        assertEquals(new BigDecimal("100.5"), response.getRequestJson().getBigDecimal("amount"));
    }

    @Test
    void otherExceptionFromAStepGivesSystemError() {
        // The handler throws IllegalStateException, not PaymentException, before any signing.
        handler.mode = "throw";

        PayOrderResponse response = service.processPayment(payRequest("ORD-7"));

        // The code is the literal string "SYSTEM_ERROR", and the message is "系统异常: " followed by
        // the cause's message.
        assertEquals("SYSTEM_ERROR", response.getCode());
        assertEquals("系统异常: bank down", response.getMessage());
    }

    @Test
    void paymentExceptionInTheOtherOperationsGivesTheirFailCode() {
        handler.mode = "tamper";
        PaymentQueryStatusRequest query = new PaymentQueryStatusRequest();
        query.setOrderNo("ORD-8");
        CancelPaymentRequest cancel = new CancelPaymentRequest();
        cancel.setOrderNo("ORD-8");
        RefundPaymentRequest refund = new RefundPaymentRequest();
        refund.setOrderNo("ORD-8");
        QueryRefundStatusRequest queryRefund = new QueryRefundStatusRequest();
        queryRefund.setOrderNo("ORD-8");

        // Each operation maps a failed check to its own failure code rather than PAY_FAIL.
        assertEquals(PaymentStatus.QUERY_ORDER_FAIL.getCode(), service.queryPaymentStatus(query).getCode());
        assertEquals(PaymentStatus.CANCEL_ORDER_FAIL.getCode(), service.cancelPayment(cancel).getCode());
        assertEquals(PaymentStatus.REFUND_FAIL.getCode(), service.refundPayment(refund).getCode());
        QueryRefundStatusResponse response = service.queryRefundStatus(queryRefund);
        assertEquals(PaymentStatus.QUERY_REFUND_FAIL.getCode(), response.getCode());
        assertEquals("ORD-8", response.getRequestJson().getString("orderNo"));
    }

    @Test
    void missingHandlerForTheConfiguredBankGivesPayOrderError() {
        // No handler is registered for CCB with AGGREGATE.
        PaymentService unregistered = serviceFor(BankName.CCB, IntegrationType.AGGREGATE);

        // Unlike the tampered-reply case, this failure is thrown rather than returned in a
        // response.
        PaymentException e = assertThrows(PaymentException.class, () -> unregistered.processPayment(payRequest("ORD-9")));

        assertEquals(PaymentStatus.PAY_ORDER_ERROR.getCode(), e.getCode());
        assertTrue(e.getMessage().contains("CCB") && e.getMessage().contains("AGGREGATE"), e.getMessage());
        // requestJson is text here, so it is parsed to read the order number.
        assertEquals("ORD-9", new JSONObject(e.getRequestJson()).getString("orderNo"));
    }

    @Test
    void handlerSlowerThanFiveSecondsGivesConnectTimeOut() {
        // executePaymentRequest sleeps 6000 ms, longer than the five-second limit this test relies
        // on, so the test itself takes seconds to run.
        handler.mode = "slow";

        PaymentException e = assertThrows(PaymentException.class, () -> service.processPayment(payRequest("ORD-10")));

        // The timeout is thrown as a PaymentException rather than returned in a response.
        assertEquals(PaymentStatus.CONNECT_TIME_OUT.getCode(), e.getCode());
    }

    /**
     * 测试用银行处理器：用商户私钥签名，由同一类中的银行一方验签后按所收订单应答并以银行私钥签名。
     */
    static class TestHandler extends AbstractPaymentHandler {
        /**
         * Maps each operation name used by build to the success status the fake bank reports.
         * Map.of is immutable, and an unknown name gives null and then a NullPointerException at
         * getCode.
         */
        private static final Map<String, PaymentStatus> ANSWERS = Map.of(
                "pay", PaymentStatus.PAY_SUCCESS,
                "query", PaymentStatus.SUCCESS_FOR_PAYMENT,
                "cancel", PaymentStatus.CANCEL_ORDER_SUCCESS,
                "refund", PaymentStatus.REFUND_SUCCESS,
                "queryRefund", PaymentStatus.QUERY_REFUND_SUCCESS);

        /**
         * Volatile so a value set by the test thread is seen by whichever thread runs
         * executePaymentRequest. The values it checks are "throw", "slow" and "tamper"; any other
         * value runs normally.
         */
        volatile String mode = "ok";

        private static JSONObject build(Object request, String operation) {
            return new JSONObject(request.toString()).put("operation", operation);
        }

        private static String describe(JSONObject answer) {
            // get keeps the amount as the JSON number, so 100.5 prints as 100.5; has guards
            // against replies with no amount.
            return answer.getString("orderNo") + (answer.has("amount") ? " " + answer.get("amount") : "");
        }

        @Override
        protected JSONObject buildPayOrderRequestParams(PayOrderRequest request, JSONObject paymentConfig) {
            return build(request, "pay");
        }

        @Override
        protected PayOrderResponse processPayOrderResponse(PayOrderResponse response, PayOrderRequest request, JSONObject answer) {
            // The code comes straight from the reply. The test bank always puts a success code
            // there unless tampering alters it.
            response.setCode(answer.getString("code"));
            response.setMessage(describe(answer));
            return response;
        }

        @Override
        protected JSONObject buildQueryPaymentStatusRequestParams(PaymentQueryStatusRequest request, JSONObject paymentConfig) {
            return build(request, "query");
        }

        @Override
        protected PaymentQueryStatusResponse processQueryPaymentStatusResponse(PaymentQueryStatusResponse response, PaymentQueryStatusRequest request, JSONObject answer) {
            response.setCode(answer.getString("code"));
            response.setMessage(describe(answer));
            return response;
        }

        @Override
        protected JSONObject buildCancelOrderRequestParams(CancelPaymentRequest request, JSONObject paymentConfig) {
            return build(request, "cancel");
        }

        @Override
        protected CancelPaymentResponse processCancelOrderResponse(CancelPaymentResponse response, CancelPaymentRequest request, JSONObject answer) {
            response.setCode(answer.getString("code"));
            response.setMessage(describe(answer));
            return response;
        }

        @Override
        protected JSONObject buildRefundOrderRequestParams(RefundPaymentRequest request, JSONObject paymentConfig) {
            return build(request, "refund");
        }

        @Override
        protected RefundPaymentResponse processRefundOrderResponse(RefundPaymentResponse response, RefundPaymentRequest request, JSONObject answer) {
            response.setCode(answer.getString("code"));
            response.setMessage(describe(answer));
            return response;
        }

        @Override
        protected JSONObject buildQueryRefundStatusRequestParams(QueryRefundStatusRequest request, JSONObject paymentConfig) {
            return build(request, "queryRefund");
        }

        @Override
        protected QueryRefundStatusResponse processQueryRefundStatusResponse(QueryRefundStatusResponse response, QueryRefundStatusRequest request, JSONObject answer) {
            response.setCode(answer.getString("code"));
            response.setMessage(describe(answer));
            return response;
        }

        @Override
        protected void signRequest(JSONObject reqParams, JSONObject paymentConfig) {
            try {
                SignUtils.signRequestParams(reqParams, paymentConfig.getString("merchantPrivateKey"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected JSONObject executePaymentRequest(JSONObject reqParams, JSONObject paymentConfig) {
            try {
                // Checked first, so no signing work runs in this mode. The RuntimeException passes
                // the catch below unwrapped, keeping the message "bank down".
                if ("throw".equals(mode)) {
                    throw new IllegalStateException("bank down");
                }
                if ("slow".equals(mode)) {
                    // Runs before the signature check; an interruption during the sleep is wrapped
                    // at the bottom.
                    Thread.sleep(6000);
                }
                // Here the handler plays the bank: a request not signed by the merchant key is
                // rejected with an exception, not a failure status.
                if (!SignUtils.verifySign(reqParams, "RSA_1_256", encode(merchantKeys.getPublic().getEncoded()))) {
                    throw new IllegalStateException("request signature rejected");
                }
                // opt gives null for queries and cancels, which leaves the reply without an
                // amount, as the "ORD-2" message shows.
                JSONObject answer = new JSONObject()
                        .put("orderNo", reqParams.getString("orderNo"))
                        .put("amount", reqParams.opt("amount"))
                        .put("code", ANSWERS.get(reqParams.getString("operation")).getCode());
                // Signed with the bank private key after all fields are set, so any later change
                // breaks verification.
                SignUtils.signRequestParams(answer, encode(bankKeys.getPrivate().getEncoded()));
                if ("tamper".equals(mode)) {
                    // Appending "0" after signing alters a signed field, so verifyResponseSign
                    // returns false.
                    answer.put("code", PaymentStatus.PAY_SUCCESS.getCode() + "0");
                }
                return answer;
            } catch (RuntimeException e) {
                // Rethrown as is, so runtime exceptions are not wrapped twice.
                throw e;
            } catch (Exception e) {
                // Checked exceptions, such as the InterruptedException from the sleep, are wrapped
                // as unchecked.
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected boolean verifyResponseSign(JSONObject responseJson, JSONObject paymentConfig) {
            try {
                // Checks the reply against the bank public key from the service's settings.
                return SignUtils.verifySign(responseJson, "RSA_1_256", paymentConfig.getString("bankPublicKey"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
