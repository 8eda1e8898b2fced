/* Stand-in for the host's API (Confluence is not rebuilt here): key-value settings kept in memory per context key. */
package com.atlassian.bandana;

import com.atlassian.confluence.setup.bandana.KeyedBandanaContext;

import java.util.HashMap;
import java.util.Map;

public class BandanaManager
{
    private final Map<String, Object> values = new HashMap<>();

    public Object getValue(BandanaContext context, String key)
    {
        return values.get(keyOf(context, key));
    }

    public void setValue(BandanaContext context, String key, Object value)
    {
        values.put(keyOf(context, key), value);
    }

    private static String keyOf(BandanaContext context, String key)
    {
        return ((KeyedBandanaContext) context).getContextKey() + "\n" + key;
    }
}
