package com.galterix.android.utils;

import java.math.BigDecimal;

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
        int xs = raw.indexOf(".");
        String cents = raw.substring(xs + 1);
        // 只有一位小数时补足到分
        if (cents.length() == 1) {
            cents = cents + "0";
        }
        long fen = Long.valueOf(raw.substring(0, xs)) * 100
                + Long.valueOf(cents);
        init(fen);
    }

    public HandlingFee(BigDecimal raw) {
        this(raw.toString());
    }

    private BigDecimal getBD(long num) {
        String yuan = String.valueOf(num / 100);
        String jiao = String.valueOf(num % 100);
        jiao = jiao.length() < 2 ? "0" + jiao : jiao;
        return new BigDecimal(yuan + "." + jiao);
    }

    private void init(long val) {
        this.raw = val;
        long tmp = Math.round((double) raw * (double) 0.01);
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
