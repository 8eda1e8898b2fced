/* Stand-in for the host's API (Confluence is not rebuilt here): an xhtml macro. */
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

public interface Macro
{
    String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException;

    BodyType getBodyType();

    OutputType getOutputType();

    enum BodyType
    {
        NONE, RICH_TEXT
    }

    enum OutputType
    {
        BLOCK
    }
}
