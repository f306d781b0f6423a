/*
 * Sends JSON posts, multipart uploads, GETs and file downloads through one pooled Apache
 * HttpClient that asks for gzip and unpacks it. Each call returns a Result holding the HTTP
 * status, or 0 when any exception occurred, and the body parsed as JSON. Private posts and uploads
 * put the stored token into the JSON. On a 401 reply, doLogin posts the uid for a nonce, sends a
 * key built from password, nonce and uid to the auth URL, and stores the new token, and the
 * request is sent once more. Credentials and token are fields shared by every call.
 */
package cn.cydevex.netlib;

import cn.cydevex.util.LogEx;
import cn.cydevex.util.StrUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpEngine
{
    private static final int BUF_SIZE = 16 * 1024;
    
    /**
     * Pairs a file with the multipart part name doUpload sends it under.
     */
    public static class UploadFile
    {
        public final File _file;
        public final String _form_name;
        
        public UploadFile(File file, String form_name)
        {
            _file = file;
            _form_name = form_name;
        }
    }
    
    /**
     * _status is the HTTP code, or 0 when an exception stopped the call; _obj is then null, as it
     * is for the 401 doLogin makes without a request and always for downloadFile.
     */
    public static class Result
    {
        public int _status;
        public JSONObject _obj;
    }

    private final DefaultHttpClient m_client;  
    /**
     * Login data kept so a later 401 can log in again without the caller; uid 0 or any null string
     * here makes doLogin answer 401.
     */
    private String m_url_nonce;
    private String m_url_auth;
    private long m_uid;
    private String m_password;
    /**
     * Put into private requests; login clears it first, and an auth reply of 200 without a token
     * leaves it null.
     */
    private String m_token;      
    
    public HttpEngine()
    {
        // At most 20 pooled connections per host, 12 s to connect and 30 s of read silence before
        // the call fails with status 0.
        HttpParams params = new BasicHttpParams();
        ConnPerRouteBean conn_per_route = new ConnPerRouteBean(20);
        ConnManagerParams.setMaxConnectionsPerRoute(params,
                conn_per_route);  
        HttpConnectionParams.setConnectionTimeout(params, 12 * 1000);
        HttpConnectionParams.setSoTimeout(params, 30 * 1000);
        // Only plain http on port 80 is registered, so an https URL fails at execute and comes
        // back as status 0.
        SchemeRegistry schreg = new SchemeRegistry();  
        schreg.register(new Scheme("http", 
                           PlainSocketFactory.getSocketFactory(), 80));  
        ClientConnectionManager manager
            = new ThreadSafeClientConnManager(params, schreg);
        m_client = new DefaultHttpClient(manager, params);   
        m_client.setKeepAliveStrategy(
                new DefaultConnectionKeepAliveStrategy() {
            @Override
            public long getKeepAliveDuration(HttpResponse response,
                    HttpContext context)
            {
                // The base strategy gives a negative value when the response has no Keep-Alive
                // timeout; such idle connections are then kept for 90 s.
                long keepalive_ms = super.getKeepAliveDuration(response,
                        context);
                if (keepalive_ms <= 0)
                    keepalive_ms = 90 * 1000;
                return keepalive_ms;
            }
        });
        m_client.addRequestInterceptor(new HttpRequestInterceptor() {
            public void process(HttpRequest request, HttpContext context)
                    throws HttpException, IOException {
                // A caller's own Accept-Encoding is kept; otherwise gzip is offered and the
                // response interceptor undoes it.
                if (!request.containsHeader("Accept-Encoding"))
                {
                    request.addHeader("Accept-Encoding", "gzip");
                }
            }
        });
        m_client.addResponseInterceptor(new HttpResponseInterceptor() {
            public void process(HttpResponse response, HttpContext context)
                    throws HttpException, IOException {
                HttpEntity entity = response.getEntity();
                // a response without a body, such as 204 or 304, reads as an empty one
                if (entity == null) {
                    response.setEntity(new StringEntity(""));
                    return;
                }
                Header header = entity.getContentEncoding();
                if (header != null) {
                    // Only a gzip token among the Content-Encoding elements causes unpacking;
                    // other encodings reach the caller unchanged.
                    HeaderElement[] codecs = header.getElements();
                    for (HeaderElement codec : codecs) {
                        if (codec.getName().equalsIgnoreCase("gzip")) {
                            response.setEntity(
                                    new GzipDecompressingEntity(
                                            response.getEntity()));
                            return;
                        }
                    }
                }
            }
        });
    }
   
    /**
     * Shuts down the pool behind every request of this engine, so call it only once no task still
     * uses it.
     */
    public void close()
    {
        ClientConnectionManager manager = m_client.getConnectionManager();
        manager.shutdown();
    } 
        
    /**
     * A null token sends the first private call without one; a login then happens only if the
     * server answers 401.
     */
    public void setInfo(String url_nonce, String url_auth,
                        long uid, String password, String token)
    {
        m_uid = uid;
        m_password = password;
        m_url_nonce = url_nonce;
        m_url_auth = url_auth;
        m_token = token;
    }
    
    public Result postToPublicServer(String url, JSONObject object)
    {
        return doPost(url, object, null);
    }
    
    /**
     * Clears any old token and runs the nonce and auth steps now; the Result is that of the last
     * step reached.
     */
    public Result login(String url_nonce, String url_auth,
                        long uid, String password)
    {
        setInfo(url_nonce, url_auth, uid, password, null);
        return doLogin(); 
    }
    
    public Result postToPrivateServer(String url, JSONObject object)
    {       
        Result result = doPost(url, object, m_token);
        // token rejected: log in again and retry once
        if (401 == result._status)
        {
            // A failed login returns its own Result, such as the nonce or auth status, instead of
            // the post's; only a 200 login repeats the post, now with the new token.
            result = doLogin();
            result = 200 != result._status
                    ? result
                    : doPost(url, object, m_token);
        }
        return result;     
    }

    public Result uploadFiles(String url, UploadFile[] files, JSONObject object)
    {
        // Same single re-login as postToPrivateServer: only a 200 from doLogin sends the files
        // again.
        Result result = doUpload(url, files, object, m_token);
        if (401 == result._status)
        {
            result = doLogin();
            result = 200 != result._status
                    ? result
                    : doUpload(url, files, object, m_token);
        }
        return result;
    }
    
    public Result downloadFile(String url, String path)
    {
        Result result = new Result();
        // Writes to a side file first, e.g. path /x/a.bin gives /x/a.bin.tmp.417, suffix between 0
        // and 999.
        final File tmp_file = new File(path
                + ".tmp." + (int)(Math.random() * 1000));
        try
        {
            HttpGet request = new HttpGet(url);
            
            HttpResponse response = m_client.execute(request);
            result._status = response.getStatusLine().getStatusCode();
            if (200 == result._status)
            {
                FileOutputStream fos = new FileOutputStream(tmp_file);
                try
                {
                    InputStream is = response.getEntity().getContent();
                    final byte[] buffer = new byte[BUF_SIZE];
                    for (;;)
                    {
                        final int bytes = is.read(buffer);
                        if (-1 == bytes)
                            break;
                        fos.write(buffer, 0, bytes);
                    }
                }
                finally
                {
                    fos.close();
                }
                // A failed rename reports 0 like an exception, so a DownloadTask runs the download
                // again.
                if (!tmp_file.renameTo(new File(path)))
                {
                    LogEx.w("renameTo: " + path + " failed");
                    result._status = 0;
                }
            }
            else
            {
                // the body is read to its end, so the connection goes back to the pool
                EntityUtils.consume(response.getEntity());
            }
        }
        catch (Exception e)
        {
            LogEx.w(e.toString());
            result._status = 0;
        }
        // After a successful rename the temp file no longer exists and this does nothing;
        // otherwise it removes the partial copy.
        tmp_file.delete();
        return result;        
    }
    
    public Result httpGet(String url)
    {
        Result result = new Result();
        HttpGet request = new HttpGet(url);

        try
        {
            HttpResponse response = m_client.execute(request);
            result._status = response.getStatusLine().getStatusCode();
            LogEx.v("status: " + result._status);

            HttpEntity entity = response.getEntity();
            // The body is read whatever the status, so an error page is parsed too; the response
            // interceptor has already replaced a missing entity.
            String str = EntityUtils.toString(entity);
            entity.consumeContent();

            LogEx.v("resp body: " + str);
            // A body that isn't a JSON object, such as HTML or a bare array, gives an empty object
            // while the received status stays.
            try
            {
                result._obj
                    = new JSONObject(str);
            }
            catch (JSONException e2)
            {
                result._obj = new JSONObject();
            }
        }
        catch (Exception e)
        {
            LogEx.w(e.toString());
            result._status = 0;
        }

        return result;
    }
    
    /**
     * Missing data answers 401 without a request; HttpTask retries only status 0, so this is not
     * retried.
     */
    private Result doLogin()
    {
        Result result;
        if (m_url_nonce == null || m_url_auth == null
                || 0 == m_uid|| m_password == null)
        {
            result = new Result();
            result._status = 401;
        }
        else
        {
            JSONObject object = new JSONObject();
            try
            {
                // put with a fixed key and a long cannot throw here; the empty catch only meets
                // the checked exception.
                object.put("uid", m_uid);
            }
            catch (JSONException e)
            {
            }
            result = doPost(m_url_nonce, object, null);
            if (200 == result._status)
            {
                if (result._obj == null)
                    result._status = 401;
                else
                {
                    // A reply without nonce yields an empty string, which doAuth still sends.
                    String nonce = result._obj.optString("nonce");
                    result = doAuth(nonce);
                }
            }
        }
        return result;
    }
    
    private Result doAuth(String nonce)
    {       
        // Input is the plain concatenation, e.g. password pw, nonce n1 and uid 7 give pwn17.
        String key = StrUtil.toMD5Hex(m_password + nonce  + m_uid);
        
        JSONObject object = new JSONObject();
        try
        {
            object.put("key", key);
            object.put("nonce", nonce);
        }
        catch (JSONException e)
        {
        }
        // Posted without a token; any status other than 200 returns as is and keeps the old token.
        Result result = doPost(m_url_auth, object, null);
        if (200 == result._status)
        {
            m_token = result._obj.optString("token", null);
            if (m_token == null)
                result._status = 401;
        }
        return result;
    }
    
    /**
     * A non-null token is put into the caller's object itself, so the object keeps that key and a
     * later call replaces its value.
     */
    private Result doPost(String url, JSONObject object, String token)
    {
        LogEx.v("url: " + url);
        Result result = new Result();
        try
        {
            HttpEntity entity = null;
            if (token != null)
                object.put("token", token);
            String str = object.toString();
            
            entity = new StringEntity(str, "UTF-8");
            
            HttpPost request = new HttpPost(url);
            request.setEntity(entity);

            // A failure even after the status was read, such as while reading the body, still
            // reports 0 with _obj null.
            HttpResponse response = m_client.execute(request);
            result._status = response.getStatusLine().getStatusCode();
            LogEx.v("status: " + result._status);

            entity = response.getEntity();
            str = EntityUtils.toString(entity);
            entity.consumeContent();
            
            try 
            {
                result._obj
                    = new JSONObject(str);
            }
            catch (JSONException e2)
            {
                result._obj = new JSONObject();
            }
        }
        catch (Exception e)
        {
            LogEx.w(e.toString());
            result._status = 0;
        }

        return result;
    }
    
    private Result doUpload(String url, UploadFile[] files,
                            JSONObject object, String token)
    {
        Result result = new Result();
        try
        {            
            MultipartEntity entity = new MultipartEntity();
            // Each file becomes one part under its own name; repeated names give repeated parts,
            // and an empty array leaves only the json part.
            for (UploadFile file : files)
            {
                FileBody file_body = new FileBody(file._file);
                entity.addPart(file._form_name, file_body);
            }
            if (token != null)
                object.put("token", token);
            
            String str = object.toString();

            StringBody str_body = new StringBody(str,
                    Charset.forName("UTF-8"));
            // The JSON, token included, always goes as the last part, named json.
            entity.addPart("json", str_body);
            
            HttpPost request = new HttpPost(url);
            request.setEntity(entity);
            HttpResponse response = m_client.execute(request);
            
            result._status = response.getStatusLine().getStatusCode();
            if (200 == result._status)
                LogEx.v("status: " + result._status);
            else
                LogEx.w("status: " + result._status);
            
            str = EntityUtils.toString(response.getEntity());
            entity.consumeContent();
            LogEx.v("resp body: " + str);
            try
            {
                result._obj = new JSONObject(str);
            }
            catch (JSONException e2)
            {
                result._obj = new JSONObject();
            }
        }
        catch (Exception e)
        {
            LogEx.w(e.toString());
            result._status = 0;
        }
        return result;
    }
    
    /**
     * Each getContent call returns a new decompressing stream over the wrapped content;
     * getContentLength and other delegated methods still describe the compressed bytes.
     */
    private static class GzipDecompressingEntity extends HttpEntityWrapper {
        
        public GzipDecompressingEntity(final HttpEntity entity) {
            super(entity);
        }
        
        @Override
        public InputStream getContent()
            throws IOException, IllegalStateException {

            return new GZIPInputStream(wrappedEntity.getContent());
        }
    }
}
