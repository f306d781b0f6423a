/*
 * Base for one request run as an AsyncTask: the subclass's run fills m_result on a background
 * thread, doInBackground repeats it while the status is 0, and onPostExecute reports to the
 * manager and then the listener on the main thread.
 */
package cn.cydevex.netlib;

import android.os.AsyncTask;

import cn.cydevex.util.LogEx;

public abstract class HttpTask extends AsyncTask<Void, Void, Void>
{
    protected static final int DEFAULT_MAX_RETRY_TIMES = 2;

    public interface Listener
    {
        void onTaskFinish(HttpTask task);
    }
    
    public HttpEngine.Result m_result;
    protected String m_url;
    protected HttpEngine m_engine;
    private Listener m_listener;
    private HttpTaskManager m_manager;
    private int m_max_retry_times = DEFAULT_MAX_RETRY_TIMES;
    
    public HttpTask(String url, HttpEngine engine, Listener listener)
    {
        m_url = url;
        m_engine = engine;
        m_listener = listener;
    }

    public void setManager(HttpTaskManager manager)
    {
        m_manager = manager;
    }

    public void setMaxRetryTimes(int times)
    {
        m_max_retry_times = times;
    }

    protected abstract void run();
    
    @Override
    protected Void doInBackground(Void... params)
    {
        // run always happens at least once; with the default 2, status 0 twice gives two runs, and
        // a limit of 0 or 1 gives one.
        int retry_times = 0;
        while (true)
        {
            run();
            if (m_result._status != 0)
                break;
            retry_times += 1;
            if (retry_times >= m_max_retry_times)
                break;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        if (200 == m_result._status)
            LogEx.v("status: " + m_result._status + ", url: " + m_url);
        else
            LogEx.w("status: " + m_result._status + ", url: " + m_url);
        // The manager comes first, so the next waiting task starts before the listener runs.
        if (m_manager != null)
            m_manager.onTaskFinish(this);
        if (m_listener != null)
            m_listener.onTaskFinish(this);
    }
}
