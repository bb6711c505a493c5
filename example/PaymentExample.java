/*
 * Runs every payment operation end to end in one process. Two RSA key pairs are made, and a Spring
 * context builds PaymentService from a PaymentConfig that holds the merchant private key and the
 * bank public key. A BocDirectHandler is then registered for the same bank and integration type.
 * Each service call reaches that handler, which turns the request into JSON with an operation
 * name, signs it, passes the text to BankStandIn and verifies the signed reply. BankStandIn keeps
 * paid and refunded amounts in memory, so pay, query, refund and refund query only report success
 * when run in the shown order.
 */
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
import com.af.v4.system.common.payment.factory.PaymentHandlerFactory;
import com.af.v4.system.common.payment.handler.impl.AbstractPaymentHandler;
import com.af.v4.system.common.payment.service.PaymentService;
import com.af.v4.system.common.payment.utils.SignUtils;

import java.math.BigDecimal;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * @title 支付库示例
 * <p></p>
 * <p>由 Spring 创建 {@link PaymentService}，注册中国银行直连处理器，依次支付、查询、部分退款、查询退款、撤销另一订单，
 * 并打印每个响应的状态码与描述；最后查找未注册的中国建设银行处理器并打印错误信息。</p>
 * <p>运行：{@code mvn -B -q -DskipTests package dependency:copy-dependencies && java -cp "target/classes:target/dependency/*" example/PaymentExample.java}</p>
 */
public class PaymentExample {

    public static void main(String[] args) throws Exception {
        // Both pairs come from the same 2048-bit RSA generator. They must be distinct, because
        // each side verifies with the other side's public key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // The merchant pair signs requests (private half in the settings) and lets BankStandIn
        // verify them (public half). The bank pair does the same for replies.
        KeyPair merchantKeys = generator.generateKeyPair();
        KeyPair bankKeys = generator.generateKeyPair();
        // These key names are the ones BocDirectHandler reads in signRequest and
        // verifyResponseSign, so a renamed key makes getString throw during a call. Each key is
        // stored as Base64 of getEncoded, which for RSA keys is PKCS#8 for private and X.509 for
        // public keys, the forms RSAUtils decodes.
        JSONObject settings = new JSONObject()
                .put("merchantPrivateKey", encode(merchantKeys.getPrivate()))
                .put("bankPublicKey", encode(bankKeys.getPublic()));

        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The supplier is only called during refresh. BOC and DIRECT here must equal the pair
        // registered with the factory below, or the service finds no handler.
        context.registerBean(PaymentConfig.class, () -> new PaymentConfig(BankName.BOC, IntegrationType.DIRECT, settings));
        context.register(PaymentService.class);
        context.refresh();
        PaymentService service = context.getBean(PaymentService.class);

        BankStandIn bank = new BankStandIn(encode(merchantKeys.getPublic()), encode(bankKeys.getPrivate()));
        // Registration goes into a static factory after the context is built; it only has to
        // happen before the first service call.
        PaymentHandlerFactory.registerHandler(BankName.BOC, IntegrationType.DIRECT, new BocDirectHandler(bank));

        // As the tests check, the number has the form ORD- followed by 16 upper-case hex digits
        // and differs on each call.
        String orderNo = service.generateOrderNumber();
        PayOrderRequest pay = new PayOrderRequest();
        pay.setOrderNo(orderNo);
        pay.setAmount(new BigDecimal("100.00"));
        // BankStandIn records 100.00 as paid for this order and answers PAY_SUCCESS. The printed
        // message is the status text followed by the order number and the amount.
        PayOrderResponse payResponse = service.processPayment(pay);
        print("支付", payResponse.getCode(), payResponse.getMessage());

        PaymentQueryStatusRequest query = new PaymentQueryStatusRequest();
        query.setOrderNo(orderNo);
        // This gives SUCCESS_FOR_PAYMENT with the paid amount only because the payment above was
        // recorded; an order that was never paid gives NOT_FOR_PAYMENT.
        PaymentQueryStatusResponse queryResponse = service.queryPaymentStatus(query);
        print("查询支付", queryResponse.getCode(), queryResponse.getMessage());

        RefundPaymentRequest refund = new RefundPaymentRequest();
        refund.setOrderNo(orderNo);
        // Refunds add up against the paid amount: 0 + 30.00 = 30.00 ≤ 100.00, so this one
        // succeeds. A later 80.00 would total 110.00 and give REFUND_FAIL without being recorded.
        refund.setAmount(new BigDecimal("30.00"));
        RefundPaymentResponse refundResponse = service.refundPayment(refund);
        print("退款", refundResponse.getCode(), refundResponse.getMessage());

        QueryRefundStatusRequest queryRefund = new QueryRefundStatusRequest();
        queryRefund.setOrderNo(orderNo);
        // Reports the total refunded so far, here 30.00. Before any successful refund the answer
        // is QUERY_REFUND_FAIL.
        QueryRefundStatusResponse queryRefundResponse = service.queryRefundStatus(queryRefund);
        print("查询退款", queryRefundResponse.getCode(), queryRefundResponse.getMessage());

        CancelPaymentRequest cancel = new CancelPaymentRequest();
        // A fresh order number is used because BankStandIn only lets an unpaid order be cancelled;
        // cancelling orderNo here would give CANCEL_ORDER_FAIL.
        cancel.setOrderNo(service.generateOrderNumber());
        CancelPaymentResponse cancelResponse = service.cancelPayment(cancel);
        print("撤销", cancelResponse.getCode(), cancelResponse.getMessage());

        // No handler was registered for this bank, so getHandler throws and its message is printed
        // after the bank's name.
        BankName ccb = BankName.findByName("中国建设银行");
        try {
            PaymentHandlerFactory.getHandler(ccb, IntegrationType.DIRECT);
        } catch (RuntimeException e) {
            System.out.println(ccb.getBankName() + ": " + e.getMessage());
        }

        context.close();
        // 服务的线程池线程会让 JVM 再存活一分钟
        System.exit(0);
    }

    private static void print(String operation, String code, String message) {
        System.out.println(operation + ": " + code + " " + message);
    }

    /**
     * Gives the Base64 text of the key's encoded bytes, which is the string form the settings,
     * BankStandIn and RSAUtils all expect.
     */
    private static String encode(Key key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }
}

/**
 * @title 中国银行直连处理器（调用方的处理器示例）
 * <p></p>
 * <p>构建带操作名的请求参数，用商户私钥签名，发给银行替身，用银行公钥验签，按银行应答的状态填充响应。</p>
 */
class BocDirectHandler extends AbstractPaymentHandler {

    private final BankStandIn bank;

    BocDirectHandler(BankStandIn bank) {
        this.bank = bank;
    }

    private static JSONObject build(Object request, String operation) {
        // The request's toString yields JSON text of its fields. "operation" is added because
        // BankStandIn picks its branch by this value, so these names must match its case labels.
        return new JSONObject(request.toString()).put("operation", operation);
    }

    /**
     * 银行应答的状态。
     */
    private static PaymentStatus status(JSONObject answer) {
        // BankStandIn writes status.name(), so valueOf turns it back into the constant; a name
        // that matches no constant throws IllegalArgumentException.
        return PaymentStatus.valueOf(answer.getString("status"));
    }

    /**
     * 状态描述，后附应答的订单号与金额。
     */
    private static String describe(JSONObject answer) {
        // The amount part is optional because cancel replies, and replies for orders with nothing
        // recorded, carry none. For example, a refund of 30.00 reads as the status text, then "
        // 订单=" with the order number, then " 金额=30.00".
        return status(answer).getMessage() + " 订单=" + answer.optString("orderNo")
                + (answer.has("amount") ? " 金额=" + answer.getString("amount") : "");
    }

    @Override
    protected JSONObject buildPayOrderRequestParams(PayOrderRequest request, JSONObject paymentConfig) {
        return build(request, "pay");
    }

    @Override
    protected PayOrderResponse processPayOrderResponse(PayOrderResponse response, PayOrderRequest request, JSONObject answer) {
        // Every process method below follows this pattern: the code comes from the status the bank
        // reported, not from the request, and the message comes from describe.
        response.setCode(status(answer).getCode());
        response.setMessage(describe(answer));
        return response;
    }

    @Override
    protected JSONObject buildQueryPaymentStatusRequestParams(PaymentQueryStatusRequest request, JSONObject paymentConfig) {
        return build(request, "query");
    }

    @Override
    protected PaymentQueryStatusResponse processQueryPaymentStatusResponse(PaymentQueryStatusResponse response, PaymentQueryStatusRequest request, JSONObject answer) {
        response.setCode(status(answer).getCode());
        response.setMessage(describe(answer));
        return response;
    }

    @Override
    protected JSONObject buildCancelOrderRequestParams(CancelPaymentRequest request, JSONObject paymentConfig) {
        return build(request, "cancel");
    }

    @Override
    protected CancelPaymentResponse processCancelOrderResponse(CancelPaymentResponse response, CancelPaymentRequest request, JSONObject answer) {
        response.setCode(status(answer).getCode());
        response.setMessage(describe(answer));
        return response;
    }

    @Override
    protected JSONObject buildRefundOrderRequestParams(RefundPaymentRequest request, JSONObject paymentConfig) {
        return build(request, "refund");
    }

    @Override
    protected RefundPaymentResponse processRefundOrderResponse(RefundPaymentResponse response, RefundPaymentRequest request, JSONObject answer) {
        response.setCode(status(answer).getCode());
        response.setMessage(describe(answer));
        return response;
    }

    @Override
    protected JSONObject buildQueryRefundStatusRequestParams(QueryRefundStatusRequest request, JSONObject paymentConfig) {
        return build(request, "queryRefund");
    }

    @Override
    protected QueryRefundStatusResponse processQueryRefundStatusResponse(QueryRefundStatusResponse response, QueryRefundStatusRequest request, JSONObject answer) {
        response.setCode(status(answer).getCode());
        response.setMessage(describe(answer));
        return response;
    }

    @Override
    protected void signRequest(JSONObject reqParams, JSONObject paymentConfig) {
        try {
            // Signs reqParams in place with the merchant private key. The checked exception is
            // wrapped so it can leave this override unchecked.
            SignUtils.signRequestParams(reqParams, paymentConfig.getString("merchantPrivateKey"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected JSONObject executePaymentRequest(JSONObject reqParams, JSONObject paymentConfig) {
        // The request goes out as text and the reply comes back as text, so the bank sees exactly
        // the serialized signed fields.
        return new JSONObject(bank.answer(reqParams.toString()));
    }

    @Override
    protected boolean verifyResponseSign(JSONObject responseJson, JSONObject paymentConfig) {
        try {
            // "RSA_1_256" is the same scheme name BankStandIn uses when signing. The reply is
            // checked against the bank public key from the settings.
            return SignUtils.verifySign(responseJson, "RSA_1_256", paymentConfig.getString("bankPublicKey"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

/**
 * @title 银行替身（代替真实的银行接口，仅供示例运行）
 * <p></p>
 * <p>用商户公钥验请求签名，在内存中记录已支付和已退款的订单，按这些状态作答，并用银行私钥签名应答。</p>
 */
class BankStandIn {

    /**
     * Used to verify the signature on every incoming request.
     */
    private final String merchantPublicKey;
    /**
     * Used to sign every reply, including rejections.
     */
    private final String bankPrivateKey;
    /** 已支付订单及金额 */
    private final Map<String, BigDecimal> paid = new HashMap<>();
    /** 已退款订单及累计退款金额 */
    private final Map<String, BigDecimal> refunded = new HashMap<>();

    BankStandIn(String merchantPublicKey, String bankPrivateKey) {
        this.merchantPublicKey = merchantPublicKey;
        this.bankPrivateKey = bankPrivateKey;
    }

    /**
     * 处理一次请求。
     *
     * @param requestText 已签名的请求报文
     * @return 已签名的应答报文
     */
    synchronized String answer(String requestText) {
        // The enclosing method is synchronized because it reads and updates two plain HashMaps.
        try {
            JSONObject request = new JSONObject(requestText);
            // The order number is echoed even for rejected requests. optString keeps a missing one
            // from throwing at this point.
            JSONObject answer = new JSONObject().put("orderNo", request.optString("orderNo"));
            // The signature is checked before decide, so a rejected request never changes paid or
            // refunded.
            if (!SignUtils.verifySign(request, "RSA_1_256", merchantPublicKey)) {
                answer.put("status", PaymentStatus.VERIFY_SIGN_FAIL.name());
            } else {
                decide(request, answer);
            }
            // Every reply is signed whatever its status, so the handler can always verify it with
            // the bank public key.
            SignUtils.signRequestParams(answer, bankPrivateKey);
            return answer.toString();
        } catch (Exception e) {
            // JSON errors, signature errors and unknown operations from decide all leave as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    private void decide(JSONObject request, JSONObject answer) {
        // Unlike the optString in answer, getString throws when orderNo is missing; answer then
        // wraps that error.
        String orderNo = request.getString("orderNo");
        BigDecimal paidAmount = paid.get(orderNo);
        PaymentStatus status;
        BigDecimal amount = null;
        switch (request.getString("operation")) {
            case "pay":
                amount = request.getBigDecimal("amount");
                // A second payment for the same order replaces the stored amount and leaves
                // refunded as it was.
                paid.put(orderNo, amount);
                status = PaymentStatus.PAY_SUCCESS;
                break;
            case "query":
                amount = paidAmount;
                status = paidAmount != null ? PaymentStatus.SUCCESS_FOR_PAYMENT : PaymentStatus.NOT_FOR_PAYMENT;
                break;
            case "refund":
                amount = request.getBigDecimal("amount");
                // Adds this refund to earlier ones. After 30.00, a request for 70.00 gives 100.00,
                // which equals the paid 100.00 and passes; a further 0.01 would give 100.01 and
                // fail.
                BigDecimal total = refunded.getOrDefault(orderNo, BigDecimal.ZERO).add(amount);
                // An unpaid order always fails here, and a failed refund leaves the stored total
                // unchanged.
                if (paidAmount != null && total.compareTo(paidAmount) <= 0) {
                    refunded.put(orderNo, total);
                    status = PaymentStatus.REFUND_SUCCESS;
                } else {
                    status = PaymentStatus.REFUND_FAIL;
                }
                break;
            case "queryRefund":
                // Reads the total refunded for this order, or null when no refund has succeeded.
                amount = refunded.get(orderNo);
                status = amount != null ? PaymentStatus.QUERY_REFUND_SUCCESS : PaymentStatus.QUERY_REFUND_FAIL;
                break;
            case "cancel":
                // Cancel succeeds only for orders never paid, and it changes no state.
                status = paidAmount == null ? PaymentStatus.CANCEL_ORDER_SUCCESS : PaymentStatus.CANCEL_ORDER_FAIL;
                break;
            default:
                throw new IllegalArgumentException("未知操作: " + request.getString("operation"));
        }
        answer.put("status", status.name());
        // Replies with no amount, such as cancel, get no amount key at all; describe checks for
        // that key.
        if (amount != null) {
            answer.put("amount", amount.toPlainString());
        }
    }
}
