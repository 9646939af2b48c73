/*
 * Holds an outgoing message as three parallel maps keyed by field number: value, type and length.
 * A field counts as present once setValue has stored it.
 */
package com.galterix.android.iso8583;

import java.util.HashMap;
import java.util.Map;

/**
 * 一条 ISO8583 请求报文：报文类型、是否二进制位图，以及各域的值、类型和长度
 */
public class IsoMessage {

    private int type;
    private boolean binary;
    private Map<Integer, String> values = new HashMap<Integer, String>();
    private Map<Integer, IsoType> types = new HashMap<Integer, IsoType>();
    private Map<Integer, Integer> lengths = new HashMap<Integer, Integer>();

    public void setType(int type) {
        this.type = type;
    }

    public void setBinary(boolean binary) {
        this.binary = binary;
    }

    /**
     * 变长域或定长类型（TIME、DATE4）不需给长度
     */
    public void setValue(int field, String value, IsoType type) {
        // Records 0 as the length when none is given.
        setValue(field, value, type, 0);
    }

    public void setValue(int field, String value, IsoType type, int length) {
        // Setting the same field again overwrites all three entries, so the maps stay in step.
        values.put(field, value);
        types.put(field, type);
        lengths.put(field, length);
    }

    /**
     * 报文里是否已设置这个域
     */
    public boolean hasField(int field) {
        return values.containsKey(field);
    }
}
