package com.dorrevik.smartng.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IdCardUtilTest {

    @Test
    public void checkDigitDecidesAnEighteenDigitId() {
        assertTrue(IdCardUtil.isIdCard("11010519491231002X"));
        assertFalse(IdCardUtil.isIdCard("110105194912310021"));
    }
}
