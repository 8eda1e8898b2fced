/* Stand-in for the host's API (Confluence is not rebuilt here): a queued piece of work. */
package com.atlassian.core.task;

public interface Task
{
    void execute() throws Exception;
}
