/* Stand-in for the host's API (Confluence is not rebuilt here): the permissions the plug-in asks for. */
package com.atlassian.confluence.security;

public enum Permission
{
    VIEW, EDIT, ADMINISTER, REMOVE
}
