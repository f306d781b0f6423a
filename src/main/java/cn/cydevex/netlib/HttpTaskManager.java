/*
 * Limits how many tasks run at once: extra tasks queue in arrival order, and each finish starts
 * the oldest waiting one. AsyncTask.execute belongs on the main thread, where onPostExecute also
 * calls onTaskFinish.
 */
package cn.cydevex.netlib;

import java.util.HashSet;
import java.util.LinkedList;

public class HttpTaskManager
{
    private final LinkedList<HttpTask> m_waiting_tasks
            = new LinkedList<HttpTask>();
    private final HashSet<HttpTask> m_running_tasks;
    private final int m_max_running_tasks;

    public HttpTaskManager(int max_running_task)
    {
        m_max_running_tasks = max_running_task;
        m_running_tasks = new HashSet<HttpTask>(m_max_running_tasks);
    }

    /**
     * Running tasks keep going; when they finish, nothing is left to start.
     */
    public void close()
    {
        m_waiting_tasks.clear();
        m_running_tasks.clear();
    }

    public void addTask(HttpTask task)
    {
        task.setManager(this);

        // With a limit of 0 or less no task ever starts.
        if (m_running_tasks.size()
                < m_max_running_tasks)
        {
            m_running_tasks.add(task);
            task.execute();
        }
        else
        {
            m_waiting_tasks.add(task);
        }
    }
    
    public void onTaskFinish(HttpTask task)
    {
        m_running_tasks.remove(task);
        if (m_waiting_tasks.size() != 0)
        {
            HttpTask waiting_task = m_waiting_tasks.removeFirst();
            m_running_tasks.add(waiting_task);
            waiting_task.execute();
        }
    }
}
