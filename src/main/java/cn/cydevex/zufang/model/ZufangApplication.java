/*
 * Acts as the app-wide controller: onCreate stores this instance in a static field, and each
 * getter creates its service object on first call and keeps it in a field, so later callers share
 * it. close() tears things down in order. It drops plain references, clears pictures, stops the
 * map and picture-download managers, closes the database and HTTP engine only when both user and
 * tracer let go, then starts cache cleanup. It also keeps a stable device id and a first-launch
 * flag in preferences, checks the network, and shares text to Weibo and WeChat.
 */
package cn.cydevex.zufang.model;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import cn.cydevex.netlib.HttpEngine;
import cn.cydevex.netlib.HttpTaskManager;
import cn.cydevex.netlib.Util;
import cn.cydevex.util.LogEx;
import cn.cydevex.util.file.ClearFileTask;
import cn.cydevex.zufang.controller.IController;
import cn.cydevex.zufang.controller.ICoordinateManager;
import cn.cydevex.zufang.controller.IHousePublisher;
import cn.cydevex.zufang.controller.INearby;
import cn.cydevex.zufang.controller.IPictureManager;
import cn.cydevex.zufang.controller.ISearch;
import cn.cydevex.zufang.controller.ITracer;
import cn.cydevex.zufang.controller.IUser;
import cn.cydevex.zufang.db.DBHelper;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.umeng.analytics.MobclickAgent;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

public class ZufangApplication extends Application implements IController {
	/**
	 * The product is computed in int before widening: 3*24*60*60*1000 = 259,200,000, which stays
	 * below the int limit.
	 */
	private static final long FILE_CACHE_TIME_MS = 3 * 24 * 60 * 60
			* 1000;// 文件缓存三天
	private static final String SHARED_PREFERENCES_NAME = "common.xml";
	private static final String SAVE_KEY_DEVICE_ID = "device_id";
	private static final String SAVE_KEY_FIRST_LAUNCH = "first_launch";
	private static final int MAX_DOWNLOADING_PICS = 3;
	private static final String NETWORK_DISCONNECTED_TIP = "您的网络不给力哦，请检查！";

	/**
	 * Assigned in onCreate, so controller() and instance() return null before the application is
	 * created.
	 */
	private static ZufangApplication s_instance;
	private Nearby m_nearby;
	private Search m_search;
	private CoordinateManager m_coordinate_mgr;
	private PictureManager m_pic_mgr;
	private SharedPreferences m_pref;
	private HttpTaskManager m_pic_download_mgr;
	private SQLiteDatabase m_db;
	private HttpEngine m_http_engine;
	private Tracer m_tracer;
	private User m_user;

	private String m_device_id, m_cache_path;

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before the user and tracer are built, so the static accessors already return
		// this application while they are created.
		s_instance = this;
		File cache_dir = this.getCacheDir();
		// Both branches end with a slash, so a file name can be appended directly.
		if (cache_dir != null)
			m_cache_path = cache_dir.getPath() + "/";
		else
			m_cache_path = "/cache/";
		// Creates and initialises the user and tracer at startup instead of waiting for first use.
		this.getAppUser();
		this.getTracer();
	}

	public static IController controller() {
		return s_instance;
	}

	public static ZufangApplication instance() {
		return s_instance;
	}

	@Override
	public void close() {
		LogEx.v("enter");
		m_nearby = null;
		m_search = null;
		m_coordinate_mgr = null;
		m_pref = null;
		if (m_pic_mgr != null)
			m_pic_mgr.clear();
		closeBMapManager();
		closePicDownloadManager();
		// Both closes run before the check, so each is attempted whatever the other returns.
		boolean close_user_res = closeUser();
		boolean close_tracer_res = closeTracer();
		// If either the user or the tracer refused to close, the database and HTTP engine stay
		// open, since those objects still hold references to them.
		if (close_user_res && close_tracer_res) {
			closeDB();
			closeHttpEngine();
		}
		// 清理文件缓存
		ClearFileTask cf_task = new ClearFileTask(m_cache_path,
				FILE_CACHE_TIME_MS);
		cf_task.execute();
		System.gc();
	}

	static class MyGeneralListener implements MKGeneralListener {
		@Override
		public void onGetNetworkState(int iError) {
			LogEx.i("onGetNetworkState error is " + iError);
		}

		@Override
		public void onGetPermissionState(int iError) {
			LogEx.e("onGetPermissionState error is " + iError);
		}
	}

	/**
	 * Built lazily by getBMapManager and released by closeBMapManager.
	 */
	BMapManager mBMapMan = null;

	@Override
	public BMapManager getBMapManager() {
		if (mBMapMan == null) {
			mBMapMan = new BMapManager(this);
			// A failure during init or start is only logged; the manager is still kept and
			// returned, so later calls do not retry.
			try {
				mBMapMan.init(Config.BAIDU_KEY, new MyGeneralListener());
				mBMapMan.getLocationManager().setNotifyInternal(10, 0);
				mBMapMan.start();
			} catch (Exception e) {
				LogEx.e(e.toString());
			}
		}
		return mBMapMan;
	}

	private void closeBMapManager() {
		if (mBMapMan != null) {
			mBMapMan.stop();
			mBMapMan.destroy();
			// Clearing the field lets a later getBMapManager call build a new manager.
			mBMapMan = null;
		}
	}

	@Override
	public INearby getINearby() {
		return getNearby();
	}

	public Nearby getNearby() {
		if (m_nearby == null)
			m_nearby = new Nearby();
		return m_nearby;
	}

	public SharedPreferences getPreferences() {
		if (m_pref == null)
			m_pref = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		return m_pref;
	}

	public HttpTaskManager getPicDownloadManager() {
		if (m_pic_download_mgr == null)
			m_pic_download_mgr = new HttpTaskManager(MAX_DOWNLOADING_PICS);
		return m_pic_download_mgr;
	}

	private void closePicDownloadManager() {
		if (m_pic_download_mgr != null) {
			m_pic_download_mgr.close();
			m_pic_download_mgr = null;
		}
	}

	public SQLiteDatabase getDB() {
		if (m_db == null) {
			// The writable handle opened here is reused by every caller until closeDB.
			DBHelper db_helper = new DBHelper(this);
			m_db = db_helper.getWritableDatabase();
		}
		return m_db;
	}

	private void closeDB() {
		if (m_db != null) {
			try {
				m_db.close();
			} catch (Exception e) {
			}
			// The field is cleared even if close threw, so the next getDB opens a new handle.
			m_db = null;
		}
	}

	public HttpEngine getHttpEngine() {
		if (m_http_engine == null)
			m_http_engine = new HttpEngine();
		return m_http_engine;
	}

	public void closeHttpEngine() {
		if (m_http_engine != null) {
			m_http_engine.close();
			m_http_engine = null;
		}
	}

	@Override
	public ISearch getISearch() {
		return getSearch();
	}

	public Search getSearch() {
		if (m_search == null)
			m_search = new Search();
		return m_search;
	}

	@Override
	public ITracer getITracer() {
		return getTracer();
	}

	public Tracer getTracer() {
		if (m_tracer == null)
			m_tracer = new Tracer();
		return m_tracer;
	}

	public boolean closeTracer() {
		// A tracer whose close() returns false is kept, which makes this return false. It returns
		// true when there was no tracer.
		if (m_tracer != null && m_tracer.close())
			m_tracer = null;
		return m_tracer == null;
	}

	@Override
	public IHousePublisher getIHousePublisher() {
		// Unlike the other getters, each call returns a new, unshared publisher.
		return new HousePublisher();
	}

	@Override
	public IUser getIUser() {
		return getAppUser();
	}

	public User getAppUser() {
		if (m_user == null) {
			m_user = new User();
			// init runs only once, when the user object is first built.
			m_user.init();
		}
		return m_user;
	}

	private boolean closeUser() {
		if (m_user != null && m_user.close())
			m_user = null;
		return m_user == null;
	}

	@Override
	public boolean checkNetwork(boolean show_tip_if_disconnected) {
		boolean ret = Util.isNetWorkConnected(this);
		if (ret == false && show_tip_if_disconnected)
			Toast.makeText(this, NETWORK_DISCONNECTED_TIP, Toast.LENGTH_LONG)
					.show();
		return ret;
	}

	@Override
	public ICoordinateManager getICoordinateManager() {
		return getCoordinateManager();
	}

	public CoordinateManager getCoordinateManager() {
		if (m_coordinate_mgr == null)
			m_coordinate_mgr = new CoordinateManager();
		return m_coordinate_mgr;
	}

	/**
	 * Lookup order: the cached field, then preferences, then the telephony device id, then a
	 * random UUID, then "unknow-" plus a random int. A newly made id is written back, so later
	 * launches return it from preferences.
	 */
	public String getAppDeviceId() {
		if (m_device_id != null)
			return m_device_id;
		SharedPreferences pf = getPreferences();
		m_device_id = pf.getString(SAVE_KEY_DEVICE_ID, null);
		if (m_device_id != null)
			return m_device_id;

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null)
			m_device_id = tm.getDeviceId();
		if (m_device_id == null) {
			UUID uuid = UUID.randomUUID();
			if (uuid != null)
				m_device_id = uuid.toString();
			else
				m_device_id = "unknow-" + new Random().nextInt();
		}

		SharedPreferences.Editor editor = pf.edit();
		editor.putString(SAVE_KEY_DEVICE_ID, m_device_id);
		editor.commit();
		return m_device_id;
	}

	@Override
	public String getCachePath() {
		return m_cache_path;
	}

	@Override
	public boolean isFirstLaunch() {
		SharedPreferences pf = getPreferences();
		// Defaults to true when the key is absent. The first call stores false, so later calls
		// return false unless the preferences are cleared.
		boolean ret = pf.getBoolean(SAVE_KEY_FIRST_LAUNCH, true);
		if (ret) {
			SharedPreferences.Editor editor = pf.edit();
			editor.putBoolean(SAVE_KEY_FIRST_LAUNCH, false);
			editor.commit();
		}
		return ret;
	}

	@Override
	public IPictureManager getIPictureManager() {
		return getPictureManager();
	}

	public PictureManager getPictureManager() {
		if (m_pic_mgr == null)
			m_pic_mgr = new PictureManager();
		return m_pic_mgr;
	}

	@Override
	public void sinaShare(String status) {
		// Posts the text as the status to the status update endpoint, with the app key as source.
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("source", Weibo.getAppKey());
		bundle.add("status", status);
		String url = Weibo.SERVER + "statuses/update.json";
		// The request runs asynchronously; this method returns at once, and the outcome is only
		// shown as a short toast.
		AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(Weibo.getInstance());
		weiboRunner.request(this, url, bundle, "POST",
				new AsyncWeiboRunner.RequestListener() {
					@Override
					public void onIOException(IOException e) {
						Toast.makeText(ZufangApplication.this,
								"分享失败：" + e.getMessage(), Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onError(WeiboException e) {
						Toast.makeText(ZufangApplication.this,
								"分享失败：" + e.getMessage(), Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onComplete(String response) {
						Toast.makeText(ZufangApplication.this, "分享成功",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	public void wxShare(String desp, int dest) {
		WXTextObject textObj = new WXTextObject();
		textObj.text = desp;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = desp;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction is "text" followed by the current millisecond clock, which keeps
		// requests apart.
		req.transaction = buildTransaction("text");
		req.message = msg;
		// a publish goes to the timeline, the others to a session
		req.scene = WX_SHARE_PUBLISH == dest ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		IWXAPI api = WXAPIFactory.createWXAPI(this, Config.WX_APP_ID);
		api.sendReq(req);

		HashMap<String, String> share2wx = new HashMap<String,String>();
		share2wx.put("type", Integer.valueOf(dest).toString());
		// Records the destination code as "type" in the analytics event. This happens after
		// sendReq, whatever the share's outcome.
		MobclickAgent.onEvent(this, "share2wx", share2wx);
	}

	private String buildTransaction(final String type) {
		// A null type yields the timestamp alone.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	@Override
	public boolean isWXAppInstalled() {
		// Builds a fresh API object with the app id on every call.
		IWXAPI api = WXAPIFactory.createWXAPI(this, Config.WX_APP_ID);
		return api.isWXAppInstalled();
	}
}
