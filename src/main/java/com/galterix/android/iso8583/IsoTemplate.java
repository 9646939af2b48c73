/*
 * Describes the expected reply: field numbers mapped to a type and a length, with no values.
 * hasField checks only the type map.
 */
package com.galterix.android.iso8583;

import java.util.HashMap;
import java.util.Map;

/**
 * 应答报文的模板：报文类型和各域的类型、长度（长度只对定长域有意义）
 */
public class IsoTemplate {

    private int type;
    private Map<Integer, IsoType> types = new HashMap<Integer, IsoType>();
    private Map<Integer, Integer> lengths = new HashMap<Integer, Integer>();

    public void setType(int type) {
        this.type = type;
    }

    public void setValue(int field, IsoType type) {
        // Stores length 0 when none is given.
        setValue(field, type, 0);
    }

    public void setValue(int field, IsoType type, int length) {
        // Both maps are written together, so redefining a field replaces its old type and length.
        types.put(field, type);
        lengths.put(field, length);
    }

    /**
     * 模板里是否定义了这个域
     */
    public boolean hasField(int field) {
        return types.containsKey(field);
    }
}
