/*
 * Carries the bank, integration type and handler settings that PaymentService receives through
 * Spring. Handlers read entries such as merchantPrivateKey and bankPublicKey from paymentConfig.
 */
package com.af.v4.system.common.payment.config;

import com.af.v4.system.common.payment.enums.BankName;
import com.af.v4.system.common.payment.enums.IntegrationType;

import org.json.JSONObject;

/**
 * @title 支付配置类
 * <p></p>
 * <p>作为 Spring Bean 提供给 {@code PaymentService} 的构造函数。</p>
 * <p>包含银行名称、对接方式和银行处理器的配置参数（如密钥）。</p>
 */
public class PaymentConfig {
    /**
     * 银行名称
     */
    public final BankName bankName;
    /**
     * 对接方式
     */
    public final IntegrationType integrationType;
    /**
     * 支付配置参数，交给银行处理器使用
     */
    public final JSONObject paymentConfig;

    /**
     * 构造函数，初始化支付配置。
     *
     * @param bankName        银行名称
     * @param integrationType 对接方式
     * @param paymentConfig   支付配置参数
     */
    public PaymentConfig(BankName bankName, IntegrationType integrationType, JSONObject paymentConfig) {
        // The settings object is kept as the same reference and not copied, so later changes by
        // the caller show through. No argument is checked for null.
        this.bankName = bankName;
        this.integrationType = integrationType;
        this.paymentConfig = paymentConfig;
    }
}
