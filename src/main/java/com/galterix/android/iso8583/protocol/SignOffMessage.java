/*
 * Prepares a binary sign-off request of type 0x0820 and the layout for reading its 0x0830 reply.
 * onCreateRequestIsoMessage sets the message type and the fixed first and last parts of field 60.
 * The chained setters then write fields 11, 41, 42 and 60 on req, so setSetNumber_60 depends on
 * that hook having run first.
 */
package com.galterix.android.iso8583.protocol;

import com.galterix.android.iso8583.IsoMessage;
import com.galterix.android.iso8583.IsoTemplate;
import com.galterix.android.iso8583.IsoType;

public class SignOffMessage extends BaseMessageAbstract {

    private String TraceType_60_1;
    private String NetworkInfoManage_60_3;

    @Override
    public boolean isBitmapValid() {
        // The first list is exactly the fields of the 0x0830 template below, and the second list
        // is the fields the setters write on req.
        return isBitmapValid(new int[] {
                11, 12, 13, 32, 37, 39, 41, 42, 60
        }, new int[] {
                11, 41, 42, 60
        });
    }

    @Override
    protected void onCreateRequestIsoMessage(IsoMessage msg) {

        msg.setType(0x0820);
        msg.setBinary(true);

        TraceType_60_1 = "00";
        NetworkInfoManage_60_3 = "002";
    }

    @Override
    protected void onCreateResponseIsoTemplate(IsoTemplate template) {

        template.setType(0x0830);

        template.setValue(11, IsoType.NUMERIC, 6);
        template.setValue(12, IsoType.TIME);
        template.setValue(13, IsoType.DATE4);
        template.setValue(32, IsoType.LLVARBCD);
        template.setValue(37, IsoType.ALPHA, 12);
        template.setValue(39, IsoType.ALPHA, 2);
        template.setValue(41, IsoType.ALPHA, 8);
        template.setValue(42, IsoType.ALPHA, 15);
        template.setValue(60, IsoType.LLLVARBCD);
    }

    public SignOffMessage setCardTracerNumber_11(String number) {

        req.setValue(11, number, IsoType.NUMERIC, 6);
        return this;
    }

    public SignOffMessage setSetNumber_60(String number) {

        // Wraps the caller's number between "00" and "002", so "000001" gives "00000001002". Both
        // parts stay null until onCreateRequestIsoMessage runs, and String.format would then
        // insert "null".
        String value = String.format("%s%s%s", TraceType_60_1, number, NetworkInfoManage_60_3);
        req.setValue(60, value, IsoType.LLLVARBCD);
        return this;
    }

    public SignOffMessage setTerminalMark_41(String mark) {

        req.setValue(41, mark, IsoType.ALPHA, 8);
        return this;
    }

    public SignOffMessage setUserMark_42(String mark) {

        req.setValue(42, mark, IsoType.ALPHA, 15);
        return this;
    }
}
