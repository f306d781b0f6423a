/*
 * Represents one remote image by URL, resolving it to a local file and queuing a download on the
 * shared picture download manager when the file is missing. getBitmap asks checkPath for a file
 * and decodes it through the app's PictureManager. A finished download records the file path,
 * updates process-wide size and speed totals, and notifies registered listeners.
 */
package cn.cydevex.zufang.model;

import android.graphics.Bitmap;

import cn.cydevex.netlib.DownloadTask;
import cn.cydevex.netlib.HttpTask;
import cn.cydevex.util.LogEx;
import cn.cydevex.zufang.controller.IPicture;
import cn.cydevex.zufang.db.TablePicture;

import java.io.File;
import java.util.HashSet;

public class Picture implements IPicture, HttpTask.Listener {
	/**
	 * Static, so these totals cover every Picture in the process.
	 */
	private static long s_total_size, s_total_ms;
	private static int s_succ_times, s_fail_times;
	
	private String m_path;
	private DownloadTask m_download_task;
	private HashSet<Listener> m_listeners = new HashSet<Listener>();
	
	private long m_start_ms;
	
	public final String m_url;

	public Picture(String url) {
		m_url = url;
	}

	@Override
	public Bitmap getBitmap(boolean download_if_not_exsit) {
		return checkPath(download_if_not_exsit) ? ZufangApplication.instance().getPictureManager().getBitmap(m_path) : null;
	}

	private boolean checkPath(boolean download_if_not_eixst) {
		if (m_path != null) { // 有本地图片
			// Each access stamps the file's modification time with the current time.
			new File(m_path).setLastModified(System.currentTimeMillis());
			return true;
		} else if (m_download_task != null) { // 本地图没下载完成
			// While a download is running, no second one starts, whatever the flag says.
			return false;
		} else {
			String path = TablePicture.getPath(m_url);
			File file = new File(path);
			if (file.exists()) {
				m_path = path;
				new File(m_path).setLastModified(System.currentTimeMillis());
				return true;
			} else {
				// With the flag false, a missing file just makes getBitmap return null and nothing
				// is fetched.
				if (download_if_not_eixst) {
					m_download_task = new DownloadTask(m_url, ZufangApplication.instance().getHttpEngine(), path, this);
					ZufangApplication.instance().getPicDownloadManager().addTask(m_download_task);
					m_start_ms = System.currentTimeMillis();
				}
				
				return false;
			}
		}
	}

	@Override
	public void onTaskFinish(HttpTask task) {
		boolean succ = 200 == m_download_task.m_result._status;
		if (succ) {
			m_path = m_download_task.m_path;
			long size = new File(m_path).length();
			// Speed is in bytes per millisecond: 50000 bytes in 200 ms logs 250.
			long time = System.currentTimeMillis() - m_start_ms;
			s_total_size += size;
			s_total_ms += time;
			// A download may end within the same millisecond, so a time of zero counts as one.
			LogEx.d("size: " + size + ", speed: " + size / Math.max(time, 1));
			LogEx.d("total_size: " + s_total_size + ", avg_speed: " + s_total_size / Math.max(s_total_ms, 1));
			
			++s_succ_times;
		}
		else {
			++s_fail_times;
		}
		
		LogEx.d("succ_times: " + s_succ_times + ", s_fail_times: " + s_fail_times);
		// Cleared before listeners run, so a listener that calls getBitmap(true) after a failure
		// starts a fresh download.
		m_download_task = null;
		for (Listener listener : m_listeners) {
			listener.onDownloadFinish(succ);
		}
	}

	@Override
	public void registerListener(Listener listener) {
		m_listeners.add(listener);
	}

	@Override
	public void unregisterListener(Listener listener) {
		m_listeners.remove(listener);
	}

}
