package com.af.v4.system.common.payment.enums;

/**
 * @title 对接方式枚举类
 * <p></p>
 * <p>用于定义银行支付的对接方式。</p>
 * <p>支付处理器按银行名称和对接方式注册与查找。</p>
 */
public enum IntegrationType {
    /** 银行直连 */
    DIRECT,
    /** 聚合支付 */
    AGGREGATE
}
