/*
 * A picture whose bitmap getBitmap returns, downloading it when asked. Listeners hear when a
 * download ends.
 */
package cn.cydevex.zufang.controller;

import android.graphics.Bitmap;

public interface IPicture {
	public static interface Listener{
		//下载完成，并不代表完成成功
		public void onDownloadFinish(boolean success);
	}
	
	public void registerListener(Listener l);
	public void unregisterListener(Listener l);
	
	public Bitmap getBitmap(boolean download);
}
