package com.galterix.android.iso8583;

/**
 * ISO8583 域的数据类型
 */
public enum IsoType {
    /** 定长数字，长度由域定义给出 */
    NUMERIC,
    /** 定长字符，长度由域定义给出 */
    ALPHA,
    /** 两位长度前缀的BCD变长域 */
    LLVARBCD,
    /** 三位长度前缀的字符变长域 */
    LLLVAR,
    /** 三位长度前缀的BCD变长域 */
    LLLVARBCD,
    /** 时间 hhmmss */
    TIME,
    /** 日期 MMdd */
    DATE4
}
