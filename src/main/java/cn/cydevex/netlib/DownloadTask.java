/*
 * Runs one file download through the engine on a background thread; the result carries only a
 * status.
 */
package cn.cydevex.netlib;

public class DownloadTask extends HttpTask
{
    public final String m_path;

    public DownloadTask(String url, HttpEngine engine, String path,
                        Listener listener)
    {
        super(url, engine, listener);
        m_path = path;
    }

    @Override
    protected void run()
    {
        // m_path is replaced only after the whole body has been written.
        m_result = m_engine.downloadFile(m_url, m_path);
    }
}
