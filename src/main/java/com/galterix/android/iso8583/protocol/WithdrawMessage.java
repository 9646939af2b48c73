/*
 * Builds a binary request of type 0x0500 and the 0x0510 layout used to read its reply.
 * onCreateRequestIsoMessage fixes field 49 to "156" and field 63 to "000". It also stores the
 * parts that setSetNumber_60 wraps around the caller's number. The chained setters then add fields
 * 11, 41, 42, 48 and 60, which together with 49 and 63 form the second list checked in
 * isBitmapValid.
 */
package com.galterix.android.iso8583.protocol;

import com.galterix.android.iso8583.IsoMessage;
import com.galterix.android.iso8583.IsoTemplate;
import com.galterix.android.iso8583.IsoType;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class WithdrawMessage extends BaseMessageAbstract {

    private String TraceType_60_1;
    private String NetworkInfoManage_60_3;
    private String FixedValue_63_1;

    @Override
    public boolean isBitmapValid() {
        return isBitmapValid(new int[] {
                11, 12, 13, 15, 32, 37, 39, 41, 42, 48, 49, 60, 63
        }, new int[] {
                11, 41, 42, 48, 49, 60, 63
        });
    }

    @Override
    protected void onCreateRequestIsoMessage(IsoMessage msg) {

        msg.setType(0x0500);
        msg.setBinary(true);

        msg.setValue(49, "156", IsoType.ALPHA, 3);

        TraceType_60_1 = "00";
        NetworkInfoManage_60_3 = "201";

        FixedValue_63_1 = "000";

        msg.setValue(63, FixedValue_63_1, IsoType.LLLVAR);
    }

    @Override
    protected void onCreateResponseIsoTemplate(IsoTemplate template) {

        template.setType(0x0510);

        template.setValue(11, IsoType.NUMERIC, 6);
        template.setValue(12, IsoType.TIME);
        template.setValue(13, IsoType.DATE4);
        template.setValue(15, IsoType.DATE4);
        template.setValue(32, IsoType.LLVARBCD);
        template.setValue(37, IsoType.ALPHA, 12);
        template.setValue(39, IsoType.ALPHA, 2);
        template.setValue(41, IsoType.ALPHA, 8);
        template.setValue(42, IsoType.ALPHA, 15);
        template.setValue(48, IsoType.LLLVARBCD);
        template.setValue(49, IsoType.ALPHA, 3);
        template.setValue(60, IsoType.LLLVARBCD);
        template.setValue(63, IsoType.LLLVAR);
    }

    public WithdrawMessage setAmount_48(BigDecimal amount) {

        // Formats the amount with ten integer digits and two decimals, then removes the point at
        // index 10, so 12.34 becomes "0000000012.34" and then "000000001234". A negative amount
        // uses one integer digit fewer because DecimalFormat adds a "-" prefix. So -12.34 gives
        // "-000000012.34", which keeps the point at index 10 and yields "-00000001234".
        String pattern = amount.signum() >= 0 ? "0000000000.00" : "000000000.00";
        DecimalFormat formatter = new DecimalFormat(pattern);
        String num = formatter.format(amount);

        // drop the decimal point, keeping the cents digits
        String value = String.format("%s%s", num.substring(0, 10), num.substring(11));
        req.setValue(48, value, IsoType.LLLVARBCD);
        return this;
    }

    public WithdrawMessage setCardTracerNumber_11(String number) {

        req.setValue(11, number, IsoType.NUMERIC, 6);
        return this;
    }

    public WithdrawMessage setSetNumber_60(String number) {

        // Field 60 has the same layout as in SignOffMessage but with the suffix "201", so "000001"
        // becomes "00000001201". It needs onCreateRequestIsoMessage to have set both parts first.
        String value = String.format("%s%s%s", TraceType_60_1, number, NetworkInfoManage_60_3);
        req.setValue(60, value, IsoType.LLLVARBCD);
        return this;
    }

    public WithdrawMessage setTerminalMark_41(String mark) {

        req.setValue(41, mark, IsoType.ALPHA, 8);
        return this;
    }

    public WithdrawMessage setUserMark_42(String mark) {

        req.setValue(42, mark, IsoType.ALPHA, 15);
        return this;
    }
}
