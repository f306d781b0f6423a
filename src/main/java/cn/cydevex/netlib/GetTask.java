/*
 * Fetches m_url with a GET through the engine, yielding status plus JSON body.
 */
package cn.cydevex.netlib;

public class GetTask extends HttpTask
{
    public GetTask(String url, HttpEngine engine, Listener listener)
    {
        super(url, engine, listener);
    }

    @Override
    protected void run()
    {
        m_result = m_engine.httpGet(m_url);
    }
}
