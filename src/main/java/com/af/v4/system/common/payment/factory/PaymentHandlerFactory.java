package com.af.v4.system.common.payment.factory;

import com.af.v4.system.common.payment.enums.BankName;
import com.af.v4.system.common.payment.enums.IntegrationType;
import com.af.v4.system.common.payment.handler.PaymentHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * @title 支付处理器工厂类
 * <p></p>
 * <p>用于注册和获取支付处理器。</p>
 * <p>根据银行名称和对接方式组合生成唯一的键，将其与相应的支付处理器进行映射。</p>
 */
public class PaymentHandlerFactory {
    /**
     * 存储支付处理器的映射表，键为 {@code BankName-IntegrationType} 的组合
     */
    private static final Map<String, PaymentHandler> HANDLER_MAP = new HashMap<>();

    /**
     * 注册支付处理器。
     *
     * @param bankName         银行名称
     * @param integrationType  对接方式，不能为空
     * @param handler          支付处理器实现类
     */
    public static void registerHandler(BankName bankName, IntegrationType integrationType, PaymentHandler handler) {
        String key = generateKey(bankName, integrationType);
        // Registering the same bank and type again silently replaces the earlier handler.
        HANDLER_MAP.put(key, handler);
    }

    /**
     * 获取支付处理器。
     *
     * @param bankName        银行名称
     * @param integrationType 对接方式，不能为空
     * @return 对应的 {@code PaymentHandler} 实现
     * @throws RuntimeException 如果未找到对应的支付处理器，抛出该异常
     */
    public static PaymentHandler getHandler(BankName bankName, IntegrationType integrationType) {
        String key = generateKey(bankName, integrationType);
        PaymentHandler handler = HANDLER_MAP.get(key);
        if (handler == null) {
            // Unregistered combinations fail here instead of returning null, so callers never
            // receive a null handler.
            throw new RuntimeException("未找到对应的处理器: 银行名称=" + bankName + ", 对接方式=" + integrationType);
        }
        return handler;
    }

    /**
     * 生成存储支付处理器映射表的键。
     *
     * @param bankName        银行名称
     * @param integrationType 对接方式，不能为空
     * @return 生成的键，格式为 {@code BankName-IntegrationType}
     */
    private static String generateKey(BankName bankName, IntegrationType integrationType) {
        // The bank part comes from the enum's toString and the type part from name(), e.g. "BOC-"
        // plus the type name. A null type throws NullPointerException, while a null bank gives a
        // key starting "null-".
        return bankName + "-" + integrationType.name();
    }
}
