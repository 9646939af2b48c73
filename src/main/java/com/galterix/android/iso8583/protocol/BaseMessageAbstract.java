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
     * 应答模板定义的域正好是 response，请求报文已设置的域正好是 request
     */
    protected boolean isBitmapValid(int[] response, int[] request) {
        for (int field = 1; field <= 128; field++) {
            if (rsp.hasField(field) != contains(response, field)
                    || req.hasField(field) != contains(request, field)) {
                return false;
            }
        }
        return true;
    }

    private static boolean contains(int[] fields, int field) {
        for (int f : fields) {
            if (f == field) {
                return true;
            }
        }
        return false;
    }

    /**
     * 字符域左对齐，右补空格到 width 位
     */
    protected String extAlpha(String value, int width) {
        StringBuilder sb = new StringBuilder(value);
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }
}
