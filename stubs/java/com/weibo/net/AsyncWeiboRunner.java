// Stand-in for the Weibo SDK's request runner (a share service): answers onComplete with the
// posted status when the session is valid, onError otherwise, on the main thread.
package com.weibo.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

public class AsyncWeiboRunner {
	public interface RequestListener {
		void onComplete(String response);

		void onIOException(IOException e);

		void onError(WeiboException e);
	}

	private final Weibo m_weibo;

	public AsyncWeiboRunner(Weibo weibo) {
		m_weibo = weibo;
	}

	public void request(Context context, String url, final WeiboParameters params, String method,
			final RequestListener listener) {
		// Makes no HTTP request to url, unlike the SDK.
		final boolean valid = m_weibo.isSessionValid();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (valid)
					listener.onComplete(params.m_values.get("status"));
				else
					listener.onError(new WeiboException("no session"));
			}
		});
	}
}
