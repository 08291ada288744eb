/*
 * Handles identity-card numbers of 15 or 18 characters. card computes a check character from a
 * weighted sum of the first 17 digits; convertId widens a 15-character number to 17 digits by
 * inserting a century and then calls card. isIdCard validates by recomputing the check character,
 * and getBirthdayByIdCard reads the yyyyMMdd date once validation passes.
 */
package com.dorrevik.smartng.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IdCardUtil {

    /**
     * 为17位身份证号计算并追加校验位
     * 
     * @param str
     * @return
     */
    public static String card(String str) {
        // Integer-valued arithmetic held in a double; the sum stays small, so it is exact.
        double sum = 0;
        for (int i = 1; i <= 17; i++) {
            // Each single character must be a digit or parseDouble throws NumberFormatException;
            // input under 17 characters throws StringIndexOutOfBoundsException.
            double digit = Double.parseDouble(str.substring(i - 1, i));
            // 2^(18-i) is exact in a double; the weights come out as
            // 7,9,10,5,8,4,2,1,6,3,7,9,10,5,8,4,2.
            double weight = Math.pow(2.0d, (18 - i)) % 11;
            sum += digit * weight;
        }
        // Digits 0-9 keep the sum non-negative, so mod is always 0 to 10 and the default branch is
        // never reached.
        int mod = (int)sum % 11;
        // Check character equals (12 - mod) % 11, with 10 written as X; for example,
        // "10000000000000000" gives sum 7, mod 7, and returns "100000000000000005".
        switch (mod) {// 位验证
            case 0:
                str += "1";
                break;
            case 1:
                str += "0";
                break;
            case 2:
                str += "X";
                break;
            case 3:
                str += "9";
                break;
            case 4:
                str += "8";
                break;
            case 5:
                str += "7";
                break;
            case 6:
                str += "6";
                break;
            case 7:
                str += "5";
                break;
            case 8:
                str += "4";
                break;
            case 9:
                str += "3";
                break;
            case 10:
                str += "2";
                break;
            default:
                break;
        }
        // Characters past the 17th are not summed but stay in the returned string, before the
        // appended check character.
        return str;
    }

    public static String convertId(String id) {
        String newID;
        // Eighteen-character input is returned as is, without re-checking.
        if (id.length() == 18) {
            return id;
        }
        // Index 8 is the first month digit, and its value also encodes the century; a non-digit
        // throws NumberFormatException.
        char c = id.substring(8, 9).toCharArray()[0];
        int spst = Integer.parseInt(c + "");
        // Values 2-3 mean 1800s and 4-5 mean 2000s, and the offset is removed; for example, year
        // chars "05" followed by '4' become "20050", and anything else gets "19".
        switch (spst) {
            case 2:
            case 3:
                newID = id.substring(0, 6) + "18" + id.substring(6, 8) + (Integer.parseInt(id.substring(8, 9)) - 2) + id.substring(9);
                break;
            case 4:
            case 5:
                newID = id.substring(0, 6) + "20" + id.substring(6, 8) + (Integer.parseInt(id.substring(8, 9)) - 4) + id.substring(9);
                break;
            default:
                newID = id.substring(0, 6) + "19" + id.substring(6);
                break;
        }
        // Every branch builds 17 characters, and card appends the eighteenth.
        return card(newID);
    }

    /**
     * 身份证格式确认
     * 
     * @param idCard
     * @return
     */
    public static boolean isIdCard(String idCard) {
        // Only 18-char input can pass. The first 17 chars get their check character again and
        // must equal the input exactly. A lowercase x check character therefore fails, and a null
        // idCard throws NullPointerException.
        boolean flag = false;
        final int idCardLength = idCard.length();
        if (idCardLength == 15 || idCardLength == 18) {
            if (idCardLength == 18 || idCardLength == 18) {
                if (idCardLength == 15) {
                    flag = false;
                } else {
                    String idCardTmp = card(idCard.substring(0, 17));
                    // 查看格式是否正确
                    flag = idCard.equals(idCardTmp);
                }
            }
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * 根据身份证获得出生日期
     * 
     * @param idCard
     * @return Date
     */
    public static Date getBirthdayByIdCard(String idCard) {
        if (isIdCard(idCard)) {
            Date birthday = null;
            // Input here already passed isIdCard and is 18 characters, so convertId returns it
            // unchanged.
            idCard = convertId(idCard);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            try {
                // SimpleDateFormat is lenient by default, so an out-of-range date rolls over; for
                // example, "20050230" parses as 2 March 2005.
                birthday = sdf.parse(idCard.substring(6, 14));
            } catch (ParseException e) {
                // On a parse failure the trace is printed and birthday stays null.
                e.printStackTrace();
            }
            return birthday;
        }
        // Invalid input returns null; a null idCard throws from isIdCard first.
        return null;
    }
}
