/*
 * Builds a password-recovery request and declares the layout of its reply.
 * onCreateRequestIsoMessage sets the request type and binary mode and assigns the fixed values for
 * fields 16, 60 and 63. The chained setters later write those values into req, and each setter
 * returns this. onCreateResponseIsoTemplate declares each reply field with its type and length.
 * isBitmapValid passes the request and response field lists to the base class.
 */
package com.galterix.android.iso8583.protocol;

import android.util.Log;

import com.galterix.android.iso8583.IsoMessage;
import com.galterix.android.iso8583.IsoTemplate;
import com.galterix.android.iso8583.IsoType;
import com.galterix.android.utils.GBKBase64;

import java.io.UnsupportedEncodingException;

/**
 * 密码找回报文
 */
public class FindBackMessage extends BaseMessageAbstract {

    /**
     * These three fields are assigned only in onCreateRequestIsoMessage, so the setters that read
     * them see null until it has run.
     */
    private String TraceType_60_1;
    private String FixedValue_63_1;
    private String MachantSource_16;
	
	public boolean isBitmapValid(){
		
		// The response list matches the fields declared in onCreateResponseIsoTemplate, and the
		// request list matches the setters below; change a list whenever its fields change.
		int[] response = {2,16,39,41,42,46,60};
		int[] request = {2,16,57,60,63};
		
		return this.isBitmapValid(response, request);
	}

	// Init Some Variables about by Request Message [Start]
    @Override
    protected void onCreateRequestIsoMessage(IsoMessage reqIso) {
    	
    	reqIso.setType(0x900);
	    reqIso.setBinary(true);
	    	
	    this.TraceType_60_1 = "01";
	    this.FixedValue_63_1 = "000";
	    this.MachantSource_16 = "1002";
	    
	}
	// Init Some Variables about by Request Message [End]
	
	// Init Some Variables about by Response Template [Start]
    @Override
    protected void onCreateResponseIsoTemplate(IsoTemplate rspTml) {
    	
		rspTml.setType(0x0910);
    	
		rspTml.setValue(2, IsoType.LLVARBCD);
		rspTml.setValue(16, IsoType.NUMERIC, 4);
		rspTml.setValue(39, IsoType.ALPHA, 2);
		rspTml.setValue(41, IsoType.ALPHA, 8);
		rspTml.setValue(42, IsoType.ALPHA, 15);
		rspTml.setValue(46, IsoType.LLLVAR);
		rspTml.setValue(60, IsoType.LLLVARBCD);
    }
	// Init Some Variables about by Response Template [End]
	
	// Set Values Method 2 [Start]
	public FindBackMessage setCardNumber_2(String cardNumber){
		
		req.setValue(2, cardNumber, IsoType.LLVARBCD);
		return this;
		
	}
	// Set Values Method 2 [End]
	
	// Set Values Method 16 [Start]
	public FindBackMessage setMerchantSource_16(){
		
		req.setValue(16, MachantSource_16, IsoType.NUMERIC,4); 
		return this;
		
	}
	// Set Values Method 16 [End]
	
	// Set Values Method 57
	public FindBackMessage setPassword_57(String password){
		
		try {
			// If GBK encoding throws, field 57 stays unset, the only record is a log line, and the
			// chain still returns this.
			req.setValue(57, GBKBase64.encode(password), IsoType.LLLVAR);
		} catch (UnsupportedEncodingException e) {
			Log.e("aboutPassword", "57's setValue");
		}
		return this;
		
	}
	
	// Set Values Method 60 
	public FindBackMessage setSetNum_60(){
		
		req.setValue(60, TraceType_60_1, IsoType.LLLVARBCD);
		return this;
		
	}
	
	// Set Values Method 63 [Start]
	public FindBackMessage setPhoneNum_63(String phoneNum, String authCode){
		
		// Builds a run of twenty '0' characters, used as the middle segment of field 63.
		StringBuffer password = new StringBuffer();
		for(int i = 0 ; i < 20 ; i++){
			password.append("0");
		}
		String totalPwd = password.toString();
		// Field 63 is "000" followed by the phone number, the zero run and the auth code, in that
		// order, each passed through extAlpha with width 20.
		String totalNum = FixedValue_63_1 + this.extAlpha(phoneNum, 20) + this.extAlpha(totalPwd, 20) + this.extAlpha(authCode, 20);
		req.setValue(63, totalNum, IsoType.LLLVAR);
		return this;
		
	}
	// Set Values Method 63 [End]
	
}
