/*
 * Covers AppInfoUtil's XML round trip of an AppInfo object, and its reading and setting of single
 * elements.
 */
package cn.brivalio.middleware.util;

import static org.junit.Assert.assertEquals;

import com.dorrevik.smartng.common.sdk.entry.AppInfo;
import org.junit.Test;

public class AppInfoUtilTest {

    @Test
    public void appInfoToXmlAndBack() {
        AppInfo info = new AppInfo();
        info.setCpId(12L);
        info.setAction("action_login_view");
        String xml = AppInfoUtil.write2XML(info);
        assertEquals("action_login_view", AppInfoUtil.getXmlValue(xml, "action"));
        // Reading cpId back shows that read2XML parses what write2XML wrote, beyond the single
        // action element.
        assertEquals(12L, AppInfoUtil.read2XML(xml).getCpId().longValue());
    }

    @Test
    public void setsAFilledAnEmptyAndAMissingElement() {
        String xml = "<appInfo><action>a</action><ticket></ticket></appInfo>";
        // setXmlValue is tested in three cases: a filled element is replaced, an empty element is
        // filled, and a missing element is added so it can be read back.
        assertEquals("b", AppInfoUtil.getXmlValue(AppInfoUtil.setXmlValue(xml, "action", "b"), "action"));
        assertEquals("T1", AppInfoUtil.getXmlValue(AppInfoUtil.setXmlValue(xml, "ticket", "T1"), "ticket"));
        assertEquals("9", AppInfoUtil.getXmlValue(AppInfoUtil.setXmlValue(xml, "userid", "9"), "userid"));
    }
}
