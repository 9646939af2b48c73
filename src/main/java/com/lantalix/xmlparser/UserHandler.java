/*
 * A SAX handler that tracks nesting depth, raised in startElement and lowered in endElement, and
 * collects text only while depth is 1, that is, directly inside the root. For example, a string
 * root wrapping a JSON text yields that text. In r, x, t, the text t sits at depth 2 and is
 * dropped. getData returns everything gathered so far, so parsing a second document with the same
 * instance appends to the first.
 */
package com.lantalix.xmlparser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析接口返回的xml，取根节点里的文本（如 &lt;string&gt;...&lt;/string&gt; 里的json）
 */
public class UserHandler extends DefaultHandler {

	private StringBuilder data = new StringBuilder();
	private int depth = 0;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		depth++;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		depth--;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// 文本可能分几次送来，全部接上
		if (depth == 1) {
			data.append(ch, start, length);
		}
	}

	/**
	 * 根节点的文本，没有时为空串
	 */
	public String getData() {
		return data.toString();
	}
}
