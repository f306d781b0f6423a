/*
 * Sends a JSON object as a POST in the background, either without any token or with the engine's
 * token and its single re-login on 401.
 */
package cn.cydevex.netlib;

import org.json.JSONObject;

public class PostTask extends HttpTask
{
    private boolean m_is_public;
    private JSONObject m_object;
    
    public PostTask(String url, HttpEngine engine, boolean is_public,
                    JSONObject object, Listener listener)
    {
        super(url, engine, listener);
        m_is_public = is_public;
        m_object = object;
    }

    @Override
    protected void run()
    {
        // m_object goes to the engine itself, so a private post leaves the token key in it.
        if (m_is_public)
            m_result = m_engine.postToPublicServer(m_url, m_object);
        else
            m_result = m_engine.postToPrivateServer(m_url, m_object);
    }
}
