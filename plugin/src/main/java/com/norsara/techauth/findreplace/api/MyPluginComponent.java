/*
 * Contract for a plugin component that reports its name as a string.
 */
package com.norsara.techauth.findreplace.api;

public interface MyPluginComponent
{
    String getName();
}
