/*
 * Computes a handling fee of 1% of an amount held in fen, clamped to between 100 and 6000 fen, and
 * the total of amount plus fee. All three values are returned as two-decimal yuan.
 */
package com.galterix.android.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * <p/>
 * Title: 计算手续费的工具类
 */
public class HandlingFee {
    long raw, fee, all;

    public HandlingFee(long raw) {
        init(raw);
    }

    public HandlingFee(String raw) {
        // 以元为单位的金额换算成分（可无小数点，多于两位小数时四舍五入到分）
        long fen = new BigDecimal(raw).movePointRight(2).setScale(0, RoundingMode.HALF_UP)
                .longValue();
        init(fen);
    }

    public HandlingFee(BigDecimal raw) {
        this(raw.toString());
    }

    /**
     * Splits fen into yuan and a zero-padded two-digit remainder, so 5 gives 0.05 and 12345 gives
     * 123.45.
     */
    private BigDecimal getBD(long num) {
        String yuan = String.valueOf(num / 100);
        String jiao = String.valueOf(num % 100);
        jiao = jiao.length() < 2 ? "0" + jiao : jiao;
        return new BigDecimal(yuan + "." + jiao);
    }

    private void init(long val) {
        this.raw = val;
        // Math.round rounds half up, so 12350 fen gives 123.5, then a fee of 124. An amount of
        // 50000 gives a fee of 500 and a total of 50500.
        long tmp = Math.round(raw * 0.01);
        // 手续费为金额的1%，最低100分，最高6000分
        if (tmp < 100) {
            fee = 100;
        } else if (tmp > 6000) {
            fee = 6000;
        } else {
            fee = tmp;
        }
        all = raw + fee;
    }

    public BigDecimal getAll() {
        return getBD(all);
    }

    public BigDecimal getFee() {
        return getBD(fee);
    }

    public BigDecimal getRaw() {
        return getBD(raw);
    }
}
