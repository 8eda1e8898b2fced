/* Stand-in for the host's API (Confluence is not rebuilt here): a value that may be absent. */
package com.atlassian.upm.api.util;

public final class Option<T>
{
    private final T value;

    private Option(T value)
    {
        this.value = value;
    }

    public static <T> Option<T> none()
    {
        return new Option<>(null);
    }

    public static <T> Option<T> some(T value)
    {
        return new Option<>(value);
    }

    public boolean isDefined()
    {
        return value != null;
    }

    public T get()
    {
        if (value == null)
        {
            throw new IllegalStateException("Option is empty");
        }
        return value;
    }
}
