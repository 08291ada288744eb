/*
 * Checks getById on several enums: a known id gives its constant, and an unknown id or a null id
 * gives what each enum returns for it.
 */
package com.dorrevik.smartng.common.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TypeLookupTest {

    @Test
    public void enumsAreFoundByIdAndUnknownIdsGiveNull() {
        assertEquals(AccountType.EMAIL, AccountType.getById(2));
        assertEquals(GenderType.FEMALE, GenderType.getById(2));
        // 1000 / 80 is integer division, so the id looked up is 12.
        assertEquals(PayChannelType.YEEPAY_ZT, PayChannelType.getById(1000 / 80));
        assertEquals(RankType.DIAMOND, RankType.getById(6));
        assertEquals(ProcessStatusType.BAD, ProcessStatusType.ON_PROCESS.getById(2));
        assertNull(AccountType.getById(4));
        // RankType answers a null id with ORDINARY rather than null.
        assertEquals(RankType.ORDINARY, RankType.getById(null));
    }
}
