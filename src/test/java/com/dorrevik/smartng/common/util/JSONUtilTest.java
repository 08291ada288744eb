/*
 * Round-trips a GameVoteItemTO through JSONUtil's writer and both of its readers, and reads a
 * SidInfoResponse with nested state and data objects.
 */
package com.dorrevik.smartng.common.util;

import static org.junit.Assert.assertEquals;

import com.dorrevik.smartng.common.sdk.entry.uc.SidInfoResponse;
import com.dorrevik.smartng.common.to.GameVoteItemTO;
import org.codehaus.jackson.type.TypeReference;
import org.junit.Test;

public class JSONUtilTest {

    @Test
    public void objectToJsonAndBack() throws Exception {
        GameVoteItemTO item = new GameVoteItemTO();
        item.setStar(4);
        item.setUserCNT(120);
        String json = JSONUtil.getJSON(item);
        // Both getObj overloads are checked: the TypeReference one returns the type directly,
        // while the Class one needs a cast.
        GameVoteItemTO back = JSONUtil.getObj(json, new TypeReference<GameVoteItemTO>() { });
        assertEquals(4, back.getStar().intValue());
        assertEquals(120, ((GameVoteItemTO) JSONUtil.getObj(json, GameVoteItemTO.class)).getUserCNT().intValue());
        // getJSON turns null into an empty string, not "null".
        assertEquals("", JSONUtil.getJSON(null));
    }

    @Test
    public void readsASidInfoResponse() throws Exception {
        // main is run with no arguments, and only its completing without an exception is checked.
        JSONUtil.main(new String[0]);
        SidInfoResponse res = (SidInfoResponse) JSONUtil.getObj(
            "{\"id\":5,\"state\":{\"code\":1,\"msg\":\"ok\"},\"data\":{\"ucid\":100129127,\"nickName\":\"n\"}}", SidInfoResponse.class);
        assertEquals(1, res.getState().getCode());
        assertEquals(100129127, res.getData().getUcid());
    }
}
