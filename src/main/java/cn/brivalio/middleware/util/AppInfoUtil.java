/*
 * Converts AppInfo objects to and from XML with XStream under the root name appInfo, and reads or
 * edits single elements of an XML string by plain text search rather than parsing.
 */
package cn.brivalio.middleware.util;

import com.dorrevik.smartng.common.sdk.entry.AppInfo;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

public class AppInfoUtil {

    /**
     * The argument goes to fromXML(String), which treats it as XML text, not as a file path;
     * allowTypes limits deserialization to AppInfo.
     */
    public static AppInfo read2XML(String pathname) {
        XStream xstream = new XStream(new DomDriver());
        xstream.alias("appInfo", AppInfo.class);
        xstream.allowTypes(new Class[] {AppInfo.class});
        AppInfo appInfo = (AppInfo) xstream.fromXML(pathname);
        return appInfo;
    }

    public static String write2XML(AppInfo json) {
        XStream xstream = new XStream(new DomDriver());
        xstream.alias("appInfo", AppInfo.class);
        xstream.setMode(XStream.NO_REFERENCES);
        return xstream.toXML(json);
    }

    public static String getXmlValue(String xmlValue, String element) {
        String result = "";
        if (xmlValue != null && xmlValue.length() != 0) {
            // Returns "" when the tag pair is missing or out of order; e.g. "<a><b>x</b></a>" with
            // "b": start = 3+1+2 = 6, end = 7, and 7 <= 15-1-2, so the result is "x".
            int start = xmlValue.indexOf("<" + element + ">") + element.length() + 2;
            int end = xmlValue.indexOf("</" + element + ">");
            if (end > start && end <= xmlValue.length() - element.length() - 2) result = xmlValue.substring(start, end);
        }
        return result;
    }

    public static String setXmlValue(String xmlValue, String element, String value) {
        if (xmlValue != null && xmlValue.length() > 0) {
            int start = xmlValue.indexOf("<" + element + ">");
            // A tag not found, or found at index 0, is inserted before the last "</":
            // "<r><a>1</a></r>" with b=2 gives "<r><a>1</a><b>2</b></r>". Input without any "</"
            // makes substring throw.
            if (start <= 0) {
                int endStart = xmlValue.lastIndexOf("</");
                return xmlValue.substring(0, endStart) + "<" + element + ">" + value + "</" + element + ">" + xmlValue.substring(endStart);
            } else {
                start += element.length() + 2;
                int end = xmlValue.indexOf("</" + element + ">");
                if (end >= start && end <= xmlValue.length() - element.length() - 2)
                    return xmlValue.substring(0, start) + value + xmlValue.substring(end);
            }
        }
        return xmlValue;
    }
}
