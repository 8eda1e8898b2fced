/* Stand-in for the host's API (Confluence is not rebuilt here): finds the macros of a storage-format body; its storage-to-view
 * conversion is not a renderer and hands the storage back unchanged. */
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

public class XhtmlContent
{
    private static final Pattern MACRO_TAG = Pattern.compile("<ac:structured-macro\\b[^>]*?(/?)>|</ac:structured-macro>");
    private static final Pattern NAME = Pattern.compile("ac:name=\"([^\"]*)\"");
    private static final Pattern PARAMETER = Pattern.compile("<ac:parameter ac:name=\"([^\"]*)\"\\s*>(.*?)</ac:parameter>", Pattern.DOTALL);
    private static final String BODY_START = "<ac:rich-text-body>";
    private static final String BODY_END = "</ac:rich-text-body>";

    /**
     * Hands each macro of the body, nested ones included, to the handler in document order.
     */
    public void handleMacroDefinitions(String storage, ConversionContext context, MacroDefinitionHandler handler) throws XhtmlException
    {
        Map<Integer, MacroDefinition> found = new TreeMap<>();
        Deque<MatchResult> open = new ArrayDeque<>();
        Matcher tag = MACRO_TAG.matcher(storage);
        while (tag.find())
        {
            if (tag.group().startsWith("</"))
            {
                if (open.isEmpty())
                {
                    throw new XhtmlException("Closing ac:structured-macro without an opening one at " + tag.start());
                }
                MatchResult start = open.pop();
                found.put(start.start(), definition(start.group(), storage.substring(start.end(), tag.start())));
            }
            else if (tag.group(1).isEmpty())
            {
                open.push(tag.toMatchResult());
            }
            else
            {
                found.put(tag.start(), definition(tag.group(), ""));
            }
        }
        if (!open.isEmpty())
        {
            throw new XhtmlException("Unclosed ac:structured-macro at " + open.peek().start());
        }
        for (MacroDefinition definition : found.values())
        {
            handler.handle(definition);
        }
    }

    public String convertStorageToView(String storage, ConversionContext context) throws XMLStreamException, XhtmlException
    {
        return storage;
    }

    private static MacroDefinition definition(String openTag, String inner)
    {
        Matcher name = NAME.matcher(openTag);
        int bodyStart = inner.indexOf(BODY_START);
        String body = "";
        if (bodyStart >= 0)
        {
            body = inner.substring(bodyStart + BODY_START.length(), Math.max(bodyStart + BODY_START.length(), inner.lastIndexOf(BODY_END)));
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        Matcher parameter = PARAMETER.matcher(bodyStart < 0 ? inner : inner.substring(0, bodyStart));
        while (parameter.find())
        {
            parameters.put(parameter.group(1), parameter.group(2));
        }
        return new MacroDefinition(name.find() ? name.group(1) : "", parameters, body);
    }
}
