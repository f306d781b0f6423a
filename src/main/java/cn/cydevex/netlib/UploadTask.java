/*
 * Uploads files as multipart parts plus the JSON object as part json, through the engine's
 * token-carrying upload that logs in again once on 401.
 */
package cn.cydevex.netlib;

import org.json.JSONObject;

public class UploadTask extends HttpTask
{
    private final HttpEngine.UploadFile[] m_files;
    private final JSONObject m_object;
    
    public UploadTask(String url, HttpEngine engine,
                      HttpEngine.UploadFile[] files,
                      JSONObject object, Listener listener)
    {
        super(url, engine, listener);
        m_files = files;
        m_object = object;
    }

    @Override
    protected void run()
    {
        m_result = m_engine.uploadFiles(m_url, m_files, m_object);
    }
}
