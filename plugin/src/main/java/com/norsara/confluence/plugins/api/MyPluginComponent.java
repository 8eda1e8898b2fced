/*
 * Declares one contract: implementations report a name through getName.
 */
package com.norsara.confluence.plugins.api;

public interface MyPluginComponent
{
    String getName();
}
