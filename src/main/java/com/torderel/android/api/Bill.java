/*
 * Holds one payment order as an immutable, serializable value whose only constructor is private,
 * so instances come either from Bill.Builder or from deserialization. The Builder collects fields
 * one setter at a time, rejecting nulls, over-long identifiers and repeated sets, and build copies
 * whatever was set into a new Bill. readObject applies the same length and amount limits again to
 * data read from a stream, because that path skips the Builder.
 */
package com.torderel.android.api;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * 订单信息类
 */
public final class Bill implements Serializable {

    /**
     * 商户号
     */
    private final String merchantNo;

    /**
     * 商户订单号（最大30个字符）
     */
    private final String parterId;

    /**
     * 商户流水号（最大18个字符）
     */
    private final String orderSerial;

    /**
     * 交易金额（不能大于 Integer.MAX_VALUE）
     */
    private final long amount;

    /**
     * 商品名称
     */
    private final String goodsName;

    /**
     * 业务类型
     */
    private final String bizType;

    /**
     * 截止时间（可为空）
     */
    private final String cutOffTime;

    /**
     * 签名方式
     */
    private final int signType;

    /**
     * 后台通知付款结果的URL
     */
    private final String notifyUrl;

    /**
     * 交易完成后的返回地址
     */
    private final String callBackUrl;

    /**
     * 签名
     */
    private final String signiture;


    /**
     * Stores the arguments as given; all checking happens in the Builder setters and in
     * readObject.
     */
    private Bill(final String merchantNo,
                 final String parterId,
                 final String orderSerial,
                 final long amount,
                 final String goodsName,
                 final String bizType,
                 final String cutOffTime,
                 final int signType,
                 final String notifyUrl,
                 final String callBackUrl,
                 final String signiture) {
        this.merchantNo = merchantNo;
        this.parterId = parterId;
        this.orderSerial = orderSerial;
        this.amount = amount;
        this.goodsName = goodsName;
        this.bizType = bizType;
        this.cutOffTime = cutOffTime;
        this.signType = signType;
        this.notifyUrl = notifyUrl;
        this.callBackUrl = callBackUrl;
        this.signiture = signiture;
    }

    public String merchantNo() {
        return merchantNo;
    }

    public String parterId() {
        return parterId;
    }

    public String orderSerial() {
        return orderSerial;
    }

    public long amount() {
        return amount;
    }

    public String goodsName() {
        return goodsName;
    }

    public String bizType() {
        return bizType;
    }

    public String cutOffTime() {
        return cutOffTime;
    }

    public int signType() {
        return signType;
    }

    public String notifyUrl() {
        return notifyUrl;
    }

    public String callBackUrl() {
        return callBackUrl;
    }

    public String signiture() {
        return signiture;
    }

    @Override
    public String toString() {
        // Every field appears in the text, the signature included, and string concatenation prints
        // null fields as null.
        return "Bill{merchantNo=" + merchantNo + ", " +
                "parterId=" + parterId + ", " +
                "orderSerial=" + orderSerial + ", " +
                "amount=" + String.valueOf(amount) + ", " +
                "goodsName=" + goodsName + ", " +
                "bizType=" + bizType + ", " +
                "cutOffTime=" + cutOffTime + ", " +
                "signType=" + signType + ", " +
                "notifyUrl=" + notifyUrl + ", " +
                "callBackUrl=" + callBackUrl + ", " +
                "signiture=" + signiture + "}";
    }

    /**
     * Most string setters can be called only once: a second call throws IllegalStateException from
     * alreadySet before the null check runs, even when the new value is null. setAmount and
     * setSignType have no such guard, so a later call replaces the earlier value.
     */
    public static final class Builder {

        /**
         * A null string field means it has not been set yet, and the setter guards rely on this.
         */
        private String merchantNo;
        private String parterId;
        private String orderSerial;
        private long amount;
        private String goodsName;
        private String bizType;
        private String cutOffTime;
        private int signType;
        private String notifyUrl;
        private String callBackUrl;
        private String signiture;

        public Builder setMerchantNo(final String merchantNo) {
            if (this.merchantNo != null) {
                alreadySet("merchantNo");
            }
            if (merchantNo == null) {
                throw new NullPointerException("merchantNo");
            }

            this.merchantNo = merchantNo;
            return this;
        }

        public Builder setParterId(final String parterId) {
            if (this.parterId != null) {
                alreadySet("parterId");
            }
            if (parterId == null) {
                throw new NullPointerException("parterId");
            }
            // length counts UTF-16 chars, so a 30-char id passes and a 31-char id throws
            // IllegalArgumentException.
            if (parterId.length() > MAX_PARTERID_LENGTH) {
                throw new IllegalArgumentException("parterId > " + MAX_PARTERID_LENGTH + " chars");
            }

            this.parterId = parterId;
            return this;
        }

        public Builder setOrderSerial(final String orderSerial) {
            if (this.orderSerial != null) {
                alreadySet("orderSerial");
            }
            if (orderSerial == null) {
                throw new NullPointerException("orderSerial");
            }
            if (orderSerial.length() > MAX_ORDERSERIAL_LENGTH) {
                throw new IllegalArgumentException("orderSerial > " + MAX_ORDERSERIAL_LENGTH + " chars");
            }

            this.orderSerial = orderSerial;
            return this;
        }

        public Builder setAmount(final long amount) {
            // Values up to 2147483647 are stored, and 2147483648 throws; negative values pass this
            // check.
            if (amount > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("amount > Integer.MAX_VALUE");
            }

            this.amount = amount;
            return this;
        }

        public Builder setBizType(final String bizType) {
            if (this.bizType != null) {
                alreadySet("bizType");
            }
            if (bizType == null) {
                throw new NullPointerException("bizType");
            }

            this.bizType = bizType;
            return this;
        }

        /**
         * This is the only optional field. Because the guard tests for non-null, setting null
         * leaves the field unset, so a later call with a real value still succeeds.
         */
        public Builder setCutOffTime(final String cutOffTime) {
            if (this.cutOffTime != null) {
                alreadySet("cutOffTime");
            }

            // null is valid
            this.cutOffTime = cutOffTime;
            return this;
        }

        public Builder setSignType(final int signType) {
            // Zero and above are accepted, while -1 throws IllegalArgumentException.
            if (signType < 0) {
                throw new IllegalArgumentException("signType < 0");
            }

            this.signType = signType;
            return this;
        }

        public Builder setNotifyUrl(final String notifyUrl) {
            if (this.notifyUrl != null) {
                alreadySet("notifyUrl");
            }
            if (notifyUrl == null) {
                throw new NullPointerException("notifyUrl");
            }

            this.notifyUrl = notifyUrl;
            return this;
        }

        public Builder setCallBackUrl(final String callBackUrl) {
            if (this.callBackUrl != null) {
                alreadySet("callBackUrl");
            }
            if (callBackUrl == null) {
                throw new NullPointerException("callBackUrl");
            }

            this.callBackUrl = callBackUrl;
            return this;
        }

        public Builder setGoodsName(final String goodsName) {
            if (this.goodsName != null) {
                alreadySet("goodsName");
            }
            if (goodsName == null) {
                throw new NullPointerException("goodsName");
            }

            this.goodsName = goodsName;
            return this;
        }

        public Builder setSign(final String signiture) {
            if (this.signiture != null) {
                alreadySet("signiture");
            }
            if (signiture == null) {
                throw new NullPointerException("signiture");
            }

            this.signiture = signiture;
            return this;
        }

        /**
         * No field is required here: any setter that was never called leaves null in the built
         * Bill, or 0 for amount and signType.
         */
        public Bill build() {
            return new Bill(merchantNo, parterId, orderSerial, amount, goodsName, bizType, cutOffTime,
                    signType, notifyUrl, callBackUrl, signiture);
        }

        /**
         * Always throws, so the if-guards in the setters stop here and never reach the assignment.
         */
        private void alreadySet(final String name) {
            throw new IllegalStateException(name + " is already set.");
        }
    }

    /**
     * Fixed at 0, so the stream version does not depend on the class shape computed by the
     * runtime.
     */
    private static final long serialVersionUID = 0L;
    /**
     * These limits are shared by the Builder setters and readObject.
     */
    private static final int MAX_PARTERID_LENGTH = 30;
    private static final int MAX_ORDERSERIAL_LENGTH = 18;

    /**
     * Runs during Java deserialization after the default field read and rejects streams the
     * Builder would have refused: an amount above Integer.MAX_VALUE, or an over-long parterId or
     * orderSerial. Null ids are let through because the Builder itself can leave them unset.
     * Failures surface as AssertionError rather than as an IOException.
     */
    private void readObject(final ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if (amount > Integer.MAX_VALUE) {
            throw new AssertionError("amount > Integer.MAX_VALUE");
        }
        if (parterId != null && parterId.length() > MAX_PARTERID_LENGTH) {
            throw new AssertionError("parterId.length() > " + MAX_PARTERID_LENGTH);
        }
        if (orderSerial != null && orderSerial.length() > MAX_ORDERSERIAL_LENGTH) {
            throw new AssertionError("orderSerial.length() > " + MAX_ORDERSERIAL_LENGTH);
        }
    }

}
