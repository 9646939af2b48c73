/*
 * Collects address text from a SAX parse: the text of LocalityName goes into the city buffer, and
 * the text of LocalityName, DependentLocalityName and ThoroughfareName is joined into the address
 * buffer in document order. startDocument creates fresh buffers, so the getters return null before
 * a parse and should be read after it ends.
 */
package com.lantalix.xml;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CityHandler extends DefaultHandler {
	private StringBuffer localCity,localAddress;
	
	private StringBuffer content;
	
	private String tag;

	public StringBuffer getLocalCity() {
		return localCity;
	}

	public void setLocalCity(StringBuffer localCity) {
		this.localCity = localCity;
	}

	public StringBuffer getLocalAddress() {
		return localAddress;
	}

	public void setLocalAddress(StringBuffer localAddress) {
		this.localAddress = localAddress;
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		localCity = new StringBuffer();
		localAddress = new StringBuffer();
		content = new StringBuffer();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		tag = localName;
		Log.d("start", tag);
		// Text is gathered from the last start or end tag onward, so text of an outer element
		// written before a child never mixes into the child's value.
		content.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// The parser may split one text run over several characters calls, so the pieces are
		// appended rather than replaced.
		content.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		// Values are joined with no separator: LocalityName "A" and then ThoroughfareName "B" give
		// city "A" and address "AB".
		if (localName.equals("LocalityName")){
			localCity.append(content.toString());
			Log.d("city", "xml"+localCity.toString());
			localAddress.append(content.toString());
		}else if (localName.equals("DependentLocalityName")){
			localAddress.append(content.toString());
		}else if(localName.equals("ThoroughfareName")){
			localAddress.append(content.toString());
		}
		// Clearing here keeps whitespace or tail text after a closing tag out of the next
		// element's value.
		content.setLength(0);
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		System.out.println("city="+localCity.toString());
		System.out.println("address="+localAddress.toString());
	}

}
