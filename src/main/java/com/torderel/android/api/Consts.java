/*
 * Gathers shared string keys and int codes as static constants, with no behaviour of their own.
 * Several keys, such as notifyUrl, bizType, parterId and goodsName, are spelled exactly like Bill
 * field names.
 */
package com.torderel.android.api;

public class Consts {
	// intent params
	public static final String NOTIFY_URL = "notifyUrl";

    public static final String ORDERNO ="orderno"; 
    public static final String STATUS ="status"; 
    public static final String PAYSTATUS ="paystatus";
    public static final String REMARK ="remark";
	public static final String DESCRIPTION = "description";
	public static final String SIGN_TYPE = "signType";
	public static final String ERRORCODE = "errorcode";
	public static final String ORDSERIAL = "ordserial";
	
	/**
	 * The keys with the PARTER_ prefix mostly match order field names; PARTER_PAYSTATUS_PARAM is
	 * the one whose value repeats its own constant name.
	 */
	public static final String SESSION_KEY = "sesskey";
	public static final String PARTER_KEY = "key";
	public static final String PARTER_BIZTYPE = "bizType";
	public static final String PARTER_PARTERID = "parterId";
	public static final String PARTER_GOODSNAME = "goodsName";
	public static final String PARTER_ORDERAMOUNT = "orderAmount";
	public static final String PARTER_ORDERNO = "orderNo";
	
	public static final String PARTER_PAYSTATUS_PARAM = "PARTER_PAYSTATUS_PARAM";
	
	/**
	 * Three consecutive int values, each distinct from the others.
	 */
	public static final int ISSUCCESS_GETPARTERRANDOM = 0x00000416;
	public static final int ISSUCCESS_ISLOGIN = 0x00000417;
	public static final int ISSUCCESS_VERIFYSIGN = 0x00000418;

}
