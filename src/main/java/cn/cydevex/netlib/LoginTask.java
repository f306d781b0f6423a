/*
 * Logs in on a background thread: the engine keeps the nonce and auth URLs, uid and password, then
 * gets a new token for later private requests.
 */
package cn.cydevex.netlib;

public class LoginTask extends HttpTask
{
    private String m_url_auth;
    private long m_uid;
    private String m_password;

    public LoginTask(String url_onoce, String url_auth, HttpEngine engine,
                     long uid, String password, Listener listener)
    {
        super(url_onoce, engine, listener);
        m_url_auth = url_auth;
        m_uid = uid;
        m_password = password;
    }

    @Override
    protected void run()
    {
        // m_url holds the nonce URL here.
        m_result = m_engine.login(m_url, m_url_auth, m_uid, m_password);
    }
}
