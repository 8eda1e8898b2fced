/* Stand-in for the host's API (Confluence is not rebuilt here): a mail; send() records it in SENT instead of handing it to a mail server. */
package com.atlassian.confluence.mail.template;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfluenceMailQueueItem
{
    /**
     * Not in the real class: one static list shared by every test in the JVM, and nothing in this
     * stub clears it.
     */
    public static final List<ConfluenceMailQueueItem> SENT = new CopyOnWriteArrayList<>();

    private final String to;
    private final String subject;
    private final String body;
    private final String mimeType;
    private String fromName;
    private String fromAddress;

    public ConfluenceMailQueueItem(String to, String subject, String body, String mimeType)
    {
        this.to = to;
        this.subject = subject;
        this.body = body;
        this.mimeType = mimeType;
    }

    public String getTo()
    {
        return to;
    }

    public String getSubject()
    {
        return subject;
    }

    public String getBody()
    {
        return body;
    }

    public String getFromName()
    {
        return fromName;
    }

    public void setFromName(String fromName)
    {
        this.fromName = fromName;
    }

    public String getFromAddress()
    {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress)
    {
        this.fromAddress = fromAddress;
    }

    public void send()
    {
        SENT.add(this);
    }
}
