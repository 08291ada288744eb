/*
 * Decodes JSON answers into ResponseTO<OtherOrderTO> with ResponseTOUtil and checks which answers
 * isLogoutRequest treats as a request to log in again.
 */
package com.dorrevik.smartng.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorrevik.smartng.common.to.OtherOrderTO;
import com.dorrevik.smartng.common.to.ResponseTO;
import org.codehaus.jackson.type.TypeReference;
import org.junit.Test;

public class ResponseTOUtilTest {
    /**
     * The anonymous TypeReference subclass keeps the OtherOrderTO type argument at run time, so
     * Jackson can build businessResult as an OtherOrderTO.
     */
    private static final TypeReference<ResponseTO<OtherOrderTO>> ORDER = new TypeReference<ResponseTO<OtherOrderTO>>() { };

    @Test
    public void decodesAnOrderAnswer() throws Exception {
        ResponseTO<OtherOrderTO> to = ResponseTOUtil.decode("{\"success\":true,\"ticket\":\"t1\","
            + "\"businessResult\":{\"id\":7,\"orderId\":\"O-7\",\"extInfo\":\"x\",\"amount\":12}}", ORDER);
        assertTrue(to.isSuccess());
        assertEquals("t1", to.getTicket());
        assertEquals("O-7", to.getBusinessResult().getOrderId());
        assertEquals(12, to.getBusinessResult().getAmount().intValue());
        // The successful answer here is not treated as a logout request.
        assertFalse(ResponseTOUtil.isLogoutRequest(to));
        // An empty string decodes to null instead of throwing.
        assertNull(ResponseTOUtil.decode("", ORDER));
    }

    @Test
    public void sessionErrorsAskForANewLogin() throws Exception {
        // Failed answers with error code 1001 or 1002 ask for a new login. The failed answer with
        // code 0 below does not, so the error code decides, not the failure alone.
        for (String code : new String[] {"1001", "1002"}) {
            assertTrue(ResponseTOUtil.isLogoutRequest(ResponseTOUtil.decode(
                "{\"success\":false,\"errorCode\":{\"code\":\"" + code + "\",\"msg\":\"m\"}}", ORDER)));
        }
        assertFalse(ResponseTOUtil.isLogoutRequest(ResponseTOUtil.decode(
            "{\"success\":false,\"errorCode\":{\"code\":\"0\",\"msg\":\"m\"}}", ORDER)));
    }
}
