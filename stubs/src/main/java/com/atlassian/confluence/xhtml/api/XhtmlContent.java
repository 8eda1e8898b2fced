/* Stand-in for the host's API (Confluence is not rebuilt here): finds the macros of a storage-format body; its storage-to-view
 * conversion runs the macros that the host registered and leaves all other storage as it is (it is not a renderer). */
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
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

    private final Map<String, Macro> macros = new ConcurrentHashMap<>();

    /**
     * The host registers each xhtml macro of a plug-in under its descriptor name.
     */
    public void registerMacro(String name, Macro macro)
    {
        macros.put(name, macro);
    }

    /**
     * Hands each macro of the body, nested ones included, to the handler in document order.
     */
    public void handleMacroDefinitions(String storage, ConversionContext context, MacroDefinitionHandler handler) throws XhtmlException
    {
        for (Map.Entry<Integer, MacroDefinition> found : find(storage, false).values())
        {
            handler.handle(found.getValue());
        }
    }

    /**
     * Replaces each top-level macro that the host registered by the output of its execute, given its
     * parameters, its body converted the same way first, and the context.
     */
    public String convertStorageToView(String storage, ConversionContext context) throws XMLStreamException, XhtmlException
    {
        StringBuilder view = new StringBuilder();
        int done = 0;
        for (Map.Entry<Integer, Map.Entry<Integer, MacroDefinition>> found : find(storage, true).entrySet())
        {
            MacroDefinition definition = found.getValue().getValue();
            Macro macro = macros.get(definition.getName());
            if (macro != null)
            {
                view.append(storage, done, found.getKey());
                try
                {
                    view.append(macro.execute(definition.getParameters(), convertStorageToView(definition.getStorageBodyText(), context), context));
                }
                catch (MacroExecutionException e)
                {
                    throw new XhtmlException("Macro " + definition.getName() + " failed");
                }
                done = found.getValue().getKey();
            }
        }
        return view.append(storage.substring(done)).toString();
    }

    /**
     * The macros of the body by where they start, each with where it ends.
     */
    private static Map<Integer, Map.Entry<Integer, MacroDefinition>> find(String storage, boolean topLevelOnly) throws XhtmlException
    {
        Map<Integer, Map.Entry<Integer, MacroDefinition>> found = new TreeMap<>();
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
                if (!topLevelOnly || open.isEmpty())
                {
                    found.put(start.start(), Map.entry(tag.end(), definition(start.group(), storage.substring(start.end(), tag.start()))));
                }
            }
            else if (tag.group(1).isEmpty())
            {
                open.push(tag.toMatchResult());
            }
            else if (!topLevelOnly || open.isEmpty())
            {
                found.put(tag.start(), Map.entry(tag.end(), definition(tag.group(), "")));
            }
        }
        if (!open.isEmpty())
        {
            throw new XhtmlException("Unclosed ac:structured-macro at " + open.peek().start());
        }
        return found;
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
