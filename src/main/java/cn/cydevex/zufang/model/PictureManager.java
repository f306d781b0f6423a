/*
 * Shares decoded bitmaps by file path using reference counting. getBitmap decodes a file once,
 * hands the same Bitmap to later callers and counts each one. releaseBitmap lowers the count; at
 * zero it either recycles the bitmap or keeps only a weak reference, so a later getBitmap can
 * revive it if it has not been collected. Two maps link each path to its bookkeeping and each
 * bitmap back to its path.
 */
package cn.cydevex.zufang.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.cydevex.util.LogEx;
import cn.cydevex.zufang.controller.IPictureManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class PictureManager implements IPictureManager {
	private static class BitmapInfo { // 用于管理Bitmap
		private Bitmap _bitmap;
		private WeakReference<Bitmap> _weak_ref; // 用于检测_bitmap是否被回收
		private int _ref_count;
		
		void setBitmap(Bitmap bitmap) {
			_bitmap = bitmap;
			_weak_ref = new WeakReference<Bitmap>(bitmap);
		}
	}

	/**
	 * Holds only bitmaps whose count is positive, so releasing a bitmap whose count already
	 * reached zero is logged and ignored.
	 */
	private HashMap<Bitmap, String> m_bitmap_paths = new HashMap<Bitmap, String>();
	private HashMap<String, BitmapInfo> m_bitmap_infos = new HashMap<String, BitmapInfo>();
	
	@Override
	public void releaseBitmap(Bitmap bitmap, boolean immediate_recycle) {
		String path = m_bitmap_paths.get(bitmap);
		if (path == null) {
			LogEx.w("release unkonw bitmap: " + bitmap);
		} else {
			BitmapInfo info = m_bitmap_infos.get(path);
			--info._ref_count;
			// Example: two getBitmap calls followed by one release leave a count of 1 and the
			// bitmap still held; the second release reaches zero.
			if (info._ref_count == 0) {
				m_bitmap_paths.remove(bitmap);
				if (immediate_recycle) {
					LogEx.v("immediate_recycle: " + path);
					m_bitmap_infos.remove(path);
					bitmap.recycle();
				}
				else {
					// Keeps the entry and its weak reference so getBitmap can reuse the same
					// object without decoding again.
					info._bitmap = null;
				}
			}
			
			LogEx.v("path: " + path + ", ref_count: " + info._ref_count);
		}
	}
	
	public Bitmap getBitmap(String path) {
		Bitmap bitmap = null;
		
		BitmapInfo bitmap_info = m_bitmap_infos.get(path);
		if (bitmap_info == null) {
			LogEx.v("create Bitmap: " + path);
			bitmap = BitmapFactory.decodeFile(path);
			if (bitmap == null) {
				return null;
			} else {
				bitmap_info = new BitmapInfo();
				bitmap_info.setBitmap(bitmap);				
				
				m_bitmap_paths.put(bitmap, path);
				m_bitmap_infos.put(path, bitmap_info);
			}
		}
		else if (bitmap_info._bitmap == null) { // 释放掉一个Bitmap但还没回收
			bitmap = bitmap_info._weak_ref.get();
			if (bitmap == null) { // bitmap被回收
				LogEx.v("reCreate Bitmap: " + path);
				bitmap = BitmapFactory.decodeFile(path);
				// A failed decode gives null, counting no reference and mapping no bitmap.
				if (bitmap == null) {
					return null;
				}
				bitmap_info.setBitmap(bitmap);
			}
			else {
				LogEx.v("use un gc Bitmap");
				bitmap_info._bitmap = bitmap;
			}
			
			// Restores the reverse mapping that was removed when the count fell to zero.
			m_bitmap_paths.put(bitmap_info._bitmap, path);
		}
		
		++bitmap_info._ref_count;
		bitmap = bitmap_info._bitmap;
		LogEx.v("path: " + path + ", ref_count: " + bitmap_info._ref_count);
		
		return bitmap;
	}

	/**
	 * Drops all bookkeeping without recycling any bitmap.
	 */
	public void clear() {
		LogEx.v("m_bitmap_infos.size(): " + m_bitmap_infos.size());
		m_bitmap_paths.clear();
		m_bitmap_infos.clear();
	}

}
