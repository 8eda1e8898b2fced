/* Stand-in for the host's API (Confluence is not rebuilt here): runs each task as it is queued. */
package com.atlassian.core.task;

public class MultiQueueTaskManager
{
    public void addTask(String queueName, Task task)
    {
        try
        {
            task.execute();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Task of queue " + queueName + " failed", e);
        }
    }
}
