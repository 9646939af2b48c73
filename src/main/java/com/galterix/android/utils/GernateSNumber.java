/*
 * Generates and checks 16-character serial numbers whose last character is a check digit.
 * getSnumber passes the encoded bytes of a new DES key from the SunJCE provider to
 * IsoUtil.hexString, keeps the first 15 characters and appends getVerify's digit. Verify
 * recomputes that digit for a given string and compares it with the 16th character. getVerify
 * fills the instance's digits array, which all calls on one instance share.
 */
package com.galterix.android.utils;

import com.galterix.android.iso8583.IsoUtil;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;

import javax.crypto.KeyGenerator;

/**
 * 产生系列号
 */
public class GernateSNumber {
    final int[] weights = new int[]{7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2, 1};
    private int[] digits = new int[16];
    final String[] hexChars = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};

    public static void main(String[] args) throws Exception {
        GernateSNumber g = new GernateSNumber();
        System.out.println(g.getSnumber() + "===length==" + g.getSnumber().length());
        System.out.println(g.Verify("BA029E40A851AECA"));
    }

    /**
     * Upper-casing first lets lower-case input match, because getVerify returns an upper-case
     * digit.
     */
    public boolean Verify(String sNumber) {
        if (sNumber.length() != 16) {
            return false;
        }
        String snumber = sNumber.toUpperCase();
        String yan = snumber.substring(15, 16);
        if (yan.equals(getVerify(snumber))) {
            return true;
        }
        return false;
    }

    public String getSnumber() throws NoSuchProviderException, NoSuchAlgorithmException {
        String sNumber = IsoUtil.hexString(KeyGenerator.getInstance("DES", Security.getProvider("SunJCE").getName()).generateKey().getEncoded());
        return sNumber.substring(0, 15) + getVerify(sNumber);
    }

    /**
     * A 16-character input loses its last character, and any length other than 15 then returns
     * "0". Fifteen '0' characters (code 48) against weights summing to 94 give 4512, and 4512 mod
     * 16 = 0, so the digit is "0".
     */
    public String getVerify(String sNumber) {
        int sum = 0;
        if (sNumber.length() == 16) {
            sNumber = sNumber.substring(0, 15);
        }
        if (sNumber.length() != 15) {
            return this.hexChars[0];
        }
        for (int i = 0; i < 15; i++) {
            this.digits[i] = (byte) sNumber.charAt(i);
        }
        for (int j = 0; j < 15; j++) {
            sum += this.weights[j] * this.digits[j];
        }
        return this.hexChars[sum % 16];
    }
}
