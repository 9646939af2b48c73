/*
 * Wraps a raw swiped track string; its card number is the text before the first '=', or the whole
 * string when there is no '='.
 */
package com.lantalix.cardreader;

public class CardInfo {
	private final String raw;
	
	public CardInfo(String raw) throws IllegalStateException {
	  	this.raw = updateNumber(raw);
	}

	private String updateNumber(String raw) {
	    return raw;  //stub
	}

	public String getCardNumber() {
	    return (raw.indexOf("=") >= 0) ? raw.substring(0, raw.indexOf("=")) : raw;
	}
	
	@Override
	public String toString() {
		return raw;
	}
}
