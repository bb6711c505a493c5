package com.af.v4.system.common.payment.enums;

/**
 * @title 银行名称枚举类
 * <p></p>
 * <p>用于定义和管理支持的银行名称。</p>
 * <p>每个枚举常量代表一个具体的银行。</p>
 */
public enum BankName {
    /** 中国银行 */
    BOC("中国银行"),
    /** 中国建设银行 */
    CCB("中国建设银行"),
    /** 中国农业银行 */
    ABC("中国农业银行"),
    /** 中国工商银行 */
    ICBC("中国工商银行"),
    /** 中国交通银行 */
    BCM("中国交通银行"),
    /** 中国邮政储蓄银行 */
    PSBC("中国邮储银行"),
    /** 中国光大银行 */
    CEB("中国光大银行"),
    /** 招商银行 */
    CMB("招商银行");

    /**
     * 银行名称
     */
    private final String bankName;

    /**
     * 构造函数，初始化银行名称。
     *
     * @param bankName 银行名称，如 "中国银行"
     */
    BankName(String bankName) {
        this.bankName = bankName;
    }
    /**
     * 获取银行名称。
     *
     * @return 银行名称字符串
     */
    public String getBankName() {
        return bankName;
    }

    /**
     * 根据银行名称查找对应的枚举常量。
     *
     * @param bankName 银行名称，如 "中国银行"
     * @return 对应的 {@code BankName} 枚举常量
     * @throws IllegalArgumentException 如果找不到对应的银行名称
     */
    public static BankName findByName(String bankName) {
        // Scans every constant and compares against the display name, exactly and
        // case-sensitively, so "BOC" does not match; PSBC matches only "中国邮储银行".
        for (BankName bank : values()) {
            if (bank.getBankName().equals(bankName)) {
                return bank;
            }
        }
        // Null input also ends here, because equals(null) is false, and the message then ends in
        // "null".
        throw new IllegalArgumentException("未找到对应的银行名称: " + bankName);
    }
}
