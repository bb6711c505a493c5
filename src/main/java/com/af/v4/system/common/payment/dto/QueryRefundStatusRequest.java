/*
 * Holds the order number for a refund status query and renders it through toString as JSON text
 * for the handler.
 */
package com.af.v4.system.common.payment.dto;

import org.json.JSONObject;

/**
 * @title 查询退款状态请求参数类
 * <p></p>
 * <p>携带处理器所操作的订单号。</p>
 * <p>{@link #toString()} 以 JSON 对象文本返回各字段。</p>
 */
public class QueryRefundStatusRequest {
    /**
     * 订单号，如 {@code PaymentService#generateOrderNumber} 生成的订单号
     */
    private String orderNo;

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    /**
     * 以 JSON 对象文本返回请求字段。
     *
     * @return JSON 对象文本
     */
    @Override
    public String toString() {
        // No amount is sent; BankStandIn answers with the total refunded amount it has recorded.
        return new JSONObject().put("orderNo", orderNo).toString();
    }
}
