/*
 * Prepares a binary request of type 0x1000 and the 0x1010 layout for reading its reply.
 * setCardTracerNumber_11, setTerminalMark_41 and setUserMark_42 chain on req to fill the request.
 * The reply also carries fields 37, 39 and a variable-length field 48.
 */
package com.galterix.android.iso8583.protocol;

import com.galterix.android.iso8583.IsoMessage;
import com.galterix.android.iso8583.IsoTemplate;
import com.galterix.android.iso8583.IsoType;

public class UserInquiryMessage extends BaseMessageAbstract {

    @Override
    public boolean isBitmapValid() {
        // The first list matches the 0x1010 template fields, and the second list holds only the
        // three fields the setters write.
        return isBitmapValid(new int[] {
                11, 37, 39, 41, 42, 48
        }, new int[] {
                11, 41, 42
        });
    }

    @Override
    protected void onCreateRequestIsoMessage(IsoMessage msg) {

        msg.setType(0x1000);
        msg.setBinary(true);
    }

    @Override
    protected void onCreateResponseIsoTemplate(IsoTemplate template) {

        template.setType(0x1010);

        template.setValue(11, IsoType.NUMERIC, 6);
        template.setValue(37, IsoType.ALPHA, 12);
        template.setValue(39, IsoType.ALPHA, 2);
        template.setValue(41, IsoType.ALPHA, 8);
        template.setValue(42, IsoType.ALPHA, 15);
        // Field 48 is the only variable-length field in this reply; it is read as BCD with a
        // three-digit length prefix.
        template.setValue(48, IsoType.LLLVARBCD);
    }

    public UserInquiryMessage setCardTracerNumber_11(String number) {

        req.setValue(11, number, IsoType.NUMERIC, 6);
        return this;
    }

    public UserInquiryMessage setTerminalMark_41(String mark) {

        req.setValue(41, mark, IsoType.ALPHA, 8);
        return this;
    }

    public UserInquiryMessage setUserMark_42(String mark) {

        req.setValue(42, mark, IsoType.ALPHA, 15);
        return this;
    }
}
