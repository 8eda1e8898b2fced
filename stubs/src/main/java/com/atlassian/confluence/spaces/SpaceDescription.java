/* Stand-in for the host's API (Confluence is not rebuilt here): the description of a space. */
package com.atlassian.confluence.spaces;

public class SpaceDescription
{
    private final Space space;

    public SpaceDescription(Space space)
    {
        this.space = space;
    }
}
