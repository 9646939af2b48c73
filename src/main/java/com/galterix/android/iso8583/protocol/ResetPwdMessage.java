/*
 * Builds a reset-password request and declares the layout of its reply. onCreateRequestIsoMessage
 * sets type 0x900 and binary mode and assigns the constants for fields 16 and 60. The setters
 * write the card number, source, password type, terminal and user marks, old and new passwords and
 * transaction type into req, and each returns this for chaining. onCreateResponseIsoTemplate
 * declares reply fields 2, 16, 25, 39 and 60 with their formats. isBitmapValid hands both field
 * lists to the base class.
 */
package com.galterix.android.iso8583.protocol;

import android.util.Log;

import com.galterix.android.iso8583.IsoMessage;
import com.galterix.android.iso8583.IsoTemplate;
import com.galterix.android.iso8583.IsoType;
import com.galterix.android.utils.GBKBase64;

import java.io.UnsupportedEncodingException;

/**
 * 重置密码报文
 */
public class ResetPwdMessage extends BaseMessageAbstract {

	/**
	 * These are assigned only in onCreateRequestIsoMessage, so setSource_16 and
	 * setTransactionType_60 read null until it has run.
	 */
	private String Source_16;
	private String FixedValue_60_1;
	
	public boolean isBitmapValid(){
		
		// The response list matches the fields declared in onCreateResponseIsoTemplate, so edit
		// the two together.
		int[] response = {2,16,25,39,60};
		int[] request = {2,16,25,41,42,60};
		
		return this.isBitmapValid(response, request);
	}

	// Init Some Variables about by Request Message [Start]
    @Override
    protected void onCreateRequestIsoMessage(IsoMessage reqIso) {
    	
    	reqIso.setType(0x900);
	    reqIso.setBinary(true);
	    	
	    this.Source_16 = "1002";
	    this.FixedValue_60_1 = "04";
	    
	}
	// Init Some Variables about by Request Message [End]
	
	// Init Some Variables about by Response Template [Start]
    @Override
    protected void onCreateResponseIsoTemplate(IsoTemplate rspTml) {
    	
		rspTml.setType(0x0910);
    	
		rspTml.setValue(2, IsoType.LLVARBCD);
		rspTml.setValue(16, IsoType.NUMERIC,4);
		rspTml.setValue(25,IsoType.NUMERIC,2);
		rspTml.setValue(39, IsoType.ALPHA, 2);
		rspTml.setValue(60, IsoType.LLLVARBCD);
    }
	// Init Some Variables about by Response Template [End]
	
	// Set Values Method 2 Card Number[Start]
	public ResetPwdMessage setCardNumber_2(String cardNumber){
		
		req.setValue(2, cardNumber, IsoType.LLVARBCD);
		return this;
		
	}
	// Set Values Method 2 Card Number[End]
	
	// Set Values Method 16 Source [Start]
	public ResetPwdMessage setSource_16(){
		
		req.setValue(16, this.Source_16, IsoType.NUMERIC,4);
		return this;
		
	}
	// Set Values Method 16 Source [End]
	
	// Set Values Method 25 [Start]
	public ResetPwdMessage setPwdType_25(String pwdType){
		
		// The request gives field 25 the same NUMERIC type and length 2 that the reply template
		// declares for it.
		req.setValue(25, pwdType, IsoType.NUMERIC,2);
		return this;
		
	}
	// Set Values Method 25 [End]
	
	// Set Values Method 41 [Start]
	public ResetPwdMessage setTerminalMark_41(String terminalMark){
		
		// Fields 41 and 42 use ALPHA lengths 8 and 15 here, the same lengths the reply templates
		// in this package declare for them.
		req.setValue(41, terminalMark, IsoType.ALPHA, 8);
		return this;
		
	}
	// Set Values Method 41 [End]
	
	// Set Values Method 42 [Start]
	public ResetPwdMessage setUserMark_42(String userMark){
		
		req.setValue(42, userMark, IsoType.ALPHA, 15);
		return this;
		
	}
	// Set Values Method 42 [End]
	
	// Set Values Method 56 [Start]
	public ResetPwdMessage oldPassword_56(String oldPassword){
		
		try {
			// Old and new passwords are both GBKBase64-encoded; on an encoding exception the field
			// stays unset, an error is logged, and the chain goes on.
			req.setValue(56, GBKBase64.encode(oldPassword), IsoType.LLLVAR);
		} catch (UnsupportedEncodingException e) {
			Log.e("aboutPassword", "56's setValue");
		}
		return this;
		
	}
	// Set Values Method 56 [End]

	// Set Values Method 57 [Start]
	public ResetPwdMessage newPassword_57(String newPassword){
	
		try {
			req.setValue(57, GBKBase64.encode(newPassword), IsoType.LLLVAR);
		} catch (UnsupportedEncodingException e) {
			Log.e("aboutPassword", "57's setValue");
		}
		return this;
		
	}
	// Set Values Method 57 [End]
	
	// Set Values Method 60 [Start]
	public ResetPwdMessage setTransactionType_60(){
		
		req.setValue(60, this.FixedValue_60_1, IsoType.LLLVARBCD);
		return this;
		
	}
	// Set Values Method 60 [End]
	
}
