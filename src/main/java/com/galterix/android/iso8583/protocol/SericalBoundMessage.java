/*
 * Builds a request that carries a card number, terminal and merchant numbers and a serial number
 * in field 54, and declares its reply. onCreateRequestIsoMessage sets type 0x900, binary mode and
 * the fixed field-60 value. The setters fill req and return this for chaining.
 * onCreateResponseIsoTemplate declares the same fields plus 39.
 */
package com.galterix.android.iso8583.protocol;

import com.galterix.android.iso8583.IsoMessage;
import com.galterix.android.iso8583.IsoTemplate;
import com.galterix.android.iso8583.IsoType;

/**
 * 绑定流水号报文
 */
public class SericalBoundMessage extends BaseMessageAbstract {

/**
 * This is set only in onCreateRequestIsoMessage, so setTransactionType_60 reads null until then.
 */
private String FixedValue_60_1;
	
	public boolean isBitmapValid(){
		
		// The response list is the request list plus 39 and matches onCreateResponseIsoTemplate
		// field for field.
		int[] response = {2,39,41,42,54,60};
		int[] request = {2,41,42, 54,60};
		
		return this.isBitmapValid(response, request);
	}

	// Init Some Variables about by Request Message [Start]
    @Override
    protected void onCreateRequestIsoMessage(IsoMessage reqIso) {
    	
    	reqIso.setType(0x900);
	    reqIso.setBinary(true);
	    	
	    this.FixedValue_60_1 = "03";
	    
	}
	// Init Some Variables about by Request Message [End]
	
	// Init Some Variables about by Response Template [Start]
    @Override
    protected void onCreateResponseIsoTemplate(IsoTemplate rspTml) {
    	
		rspTml.setType(0x0910);
    	
		rspTml.setValue(2, IsoType.LLVARBCD);
		rspTml.setValue(39, IsoType.ALPHA, 2);
		rspTml.setValue(41, IsoType.ALPHA, 8);
		rspTml.setValue(42, IsoType.ALPHA, 15);
		rspTml.setValue(54, IsoType.LLLVAR);
		rspTml.setValue(60, IsoType.LLLVARBCD);
		
    }
	// Init Some Variables about by Response Template [End]
	
	// Set Values Method 2 Card Number[Start]
	public SericalBoundMessage setCardNumber_2(String cardNumber){
		
		req.setValue(2, cardNumber, IsoType.LLVARBCD);
		return this;
		
	}
	// Set Values Method 2 Card Number[End]
	
	// Set Values Method 41 [Start]
	public SericalBoundMessage setTerminalNum_41(String terminalNum){
		
		req.setValue(41, terminalNum, IsoType.ALPHA, 8);
		return this;
		
	}
	// Set Values Method 41 [End]
	
	// Set Values Method 42 [Start]
	public SericalBoundMessage setMerchantNum_42(String merchantNum){
		
		req.setValue(42, merchantNum, IsoType.ALPHA, 15);
		return this;
		
	}
	// Set Values Method 42 [End]
	
	// Set Values Method 60 [Start]
	public SericalBoundMessage setTransactionType_60(){
		
		req.setValue(60, this.FixedValue_60_1, IsoType.LLLVARBCD);
		return this;
		
	}
	// Set Values Method 60 [End]
	
	// Set Values Method 54 [Start]
	public SericalBoundMessage setSericalNum_54(String serialNum){
		
		// Unlike the password fields in this package, serialNum is set without passing through
		// GBKBase64 first.
		req.setValue(54, serialNum, IsoType.LLLVAR);
		return this;
		
	}
	// Set Values Method 54 [End]
	
}
