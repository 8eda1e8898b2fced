/* Stand-in for the host's API (Confluence is not rebuilt here): hands the plug-in the services that the host registered. */
package com.atlassian.plugins.osgi.javaconfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OsgiServices
{
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private OsgiServices()
    {
    }

    public static <T> void register(Class<T> type, T service)
    {
        SERVICES.put(type, service);
    }

    public static <T> T importOsgiService(Class<T> type)
    {
        return type.cast(SERVICES.get(type));
    }
}
