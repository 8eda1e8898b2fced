/* Stand-in for the host's API (Confluence is not rebuilt here): is handed each macro found in a body. */
package com.atlassian.confluence.xhtml.api;

public interface MacroDefinitionHandler
{
    void handle(MacroDefinition macroDefinition);
}
