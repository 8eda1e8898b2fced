/* Stand-in for the host's API (Confluence is not rebuilt here): delivers a published event to the @EventListener methods of registered listeners. */
package com.atlassian.event.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventPublisher
{
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void register(Object listener)
    {
        listeners.add(listener);
    }

    public void unregister(Object listener)
    {
        listeners.remove(listener);
    }

    public void publish(Object event)
    {
        for (Object listener : listeners)
        {
            for (Method method : listener.getClass().getMethods())
            {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event))
                {
                    try
                    {
                        method.invoke(listener, event);
                    }
                    catch (IllegalAccessException | InvocationTargetException e)
                    {
                        // A failing listener stops publish here and reaches the caller, unlike
                        // atlassian-event, which logs the failure and goes on to the other
                        // listeners.
                        throw new IllegalStateException("Listener " + method + " failed", e);
                    }
                }
            }
        }
    }
}
