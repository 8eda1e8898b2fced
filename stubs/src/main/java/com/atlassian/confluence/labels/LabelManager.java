/* Stand-in for the host's API (Confluence is not rebuilt here): adds labels to content. */
package com.atlassian.confluence.labels;

import com.atlassian.confluence.core.ContentEntityObject;

public class LabelManager
{
    public void addLabel(ContentEntityObject entity, Label label)
    {
        entity.getLabels().add(label);
    }
}
