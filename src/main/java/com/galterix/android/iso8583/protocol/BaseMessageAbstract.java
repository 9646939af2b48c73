/*
 * Base for one message kind. The constructor builds an empty request and reply template, then
 * calls the two subclass hooks to fill them. Because Java runs subclass field initialisers after
 * this constructor, subclass fields are not yet set when those hooks run. Subclasses report
 * validity through isBitmapValid, and the protected helper checks field lists against both
 * objects.
 */
package com.galterix.android.iso8583.protocol;

import com.galterix.android.iso8583.IsoMessage;
import com.galterix.android.iso8583.IsoTemplate;

/**
 * 报文基类：创建时生成请求报文 req 和应答模板，交给子类设置类型和各域
 */
public abstract class BaseMessageAbstract {

    protected IsoMessage req;
    private IsoTemplate rsp;

    public BaseMessageAbstract() {
        req = new IsoMessage();
        rsp = new IsoTemplate();
        onCreateRequestIsoMessage(req);
        onCreateResponseIsoTemplate(rsp);
    }

    protected abstract void onCreateRequestIsoMessage(IsoMessage msg);

    protected abstract void onCreateResponseIsoTemplate(IsoTemplate template);

    public abstract boolean isBitmapValid();

    /**
     * 应答模板定义了 response 所列的每个域，请求报文设置了 request 所列的每个域
     */
    protected boolean isBitmapValid(int[] response, int[] request) {
        // Stops at the first missing field; empty arrays pass.
        for (int field : response) {
            if (!rsp.hasField(field)) {
                return false;
            }
        }
        for (int field : request) {
            if (!req.hasField(field)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 字符域左对齐，右补空格到 width 位
     */
    protected String extAlpha(String value, int width) {
        // Values already width long or longer come back as they are, never cut. For example, "AB"
        // with width 4 gives "AB  ".
        StringBuilder sb = new StringBuilder(value);
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }
}
