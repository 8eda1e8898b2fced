/* Stand-in for the host's API (Confluence is not rebuilt here): the kind of a space. */
package com.atlassian.confluence.spaces;

public class SpaceType
{
}
