/* Stand-in for the host's API (Confluence is not rebuilt here): HTML helpers. */
package com.atlassian.confluence.util;

import org.apache.commons.text.StringEscapeUtils;

public final class HtmlUtil
{
    private HtmlUtil()
    {
    }

    public static String htmlEncode(String text)
    {
        return StringEscapeUtils.escapeHtml4(text);
    }
}
