package com.draratro.drbd.reader.util;

public class ReaderWebApiUtil {
	
	
	/**
	 * @brief escape String XML for WebAPI.
	 * @param orgStr a valid String
	 */
	public static String  escapeXmlDataAsCDATA(String orgStr) {
	    // replaceAll takes a regex, hence the escaped brackets. Each "]]>" is split across two
	    // sections: "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>". Null input throws.
	    return "<![CDATA[" + orgStr.replaceAll("\\]\\]>", "]]]]><![CDATA[>") + "]]>";
	}
}
