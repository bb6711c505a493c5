/*
 * Carries the order number and the amount of one refund; toString gives the JSON text handlers
 * parse and sign.
 */
package com.af.v4.system.common.payment.dto;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * @title 退款请求参数类
 * <p></p>
 * <p>携带处理器所操作的订单号及金额。</p>
 * <p>{@link #toString()} 以 JSON 对象文本返回各字段。</p>
 */
public class RefundPaymentRequest {
    /**
     * 订单号，如 {@code PaymentService#generateOrderNumber} 生成的订单号
     */
    private String orderNo;
    /**
     * 退款金额
     */
    private BigDecimal amount;

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * 以 JSON 对象文本返回请求字段。
     *
     * @return JSON 对象文本
     */
    @Override
    public String toString() {
        // The amount covers this refund only. BankStandIn adds it to earlier refunds and compares
        // the total with the paid amount.
        return new JSONObject().put("orderNo", orderNo).put("amount", amount).toString();
    }
}
