/*
 * Tests IdCardUtil's validation of 18- and 15-digit numbers, its conversion to 18 digits, and its
 * reading of the birthday.
 */
package com.dorrevik.smartng.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import org.junit.Test;

public class IdCardUtilTest {

    @Test
    public void checkDigitDecidesAnEighteenDigitId() {
        assertTrue(IdCardUtil.isIdCard("11010519491231002X"));
        // The first two numbers differ only in their last character, so the check digit alone
        // decides validity. The 15-digit form is rejected outright.
        assertFalse(IdCardUtil.isIdCard("110105194912310021"));
        assertFalse(IdCardUtil.isIdCard("110105491231002"));
    }

    @Test
    public void acceptsSomeoneBornFrom2000() {
        assertTrue(IdCardUtil.isIdCard("110105200501011234"));
    }

    @Test
    public void convertsFifteenDigitsAndReadsTheBirthday() {
        // convertId turns the 15-digit number into the valid 18-digit one from the first test.
        // card completes a 17-digit prefix with its check digit.
        assertEquals("11010519491231002X", IdCardUtil.convertId("110105491231002"));
        assertEquals("110105200501011234", IdCardUtil.card("11010520050101123"));
        // The birthday comes from the date digits of the 18-digit number, here 20050101.
        assertEquals("2005-01-01", new SimpleDateFormat("yyyy-MM-dd").format(IdCardUtil.getBirthdayByIdCard("110105200501011234")));
    }
}
