package cn.cydevex.util.image;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

public class Util {
	/**
	 * Writes the bitmap to the file; false on failure.
	 */
	public static boolean saveBitmap2file(Bitmap bmp, File file, CompressFormat format, int quality) {
		try {
			FileOutputStream os = new FileOutputStream(file);
			try {
				// The finally closes the stream even when compress throws. Open or close failures
				// also give false.
				return bmp.compress(format, quality, os);
			} finally {
				os.close();
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Decodes the photo sampled down to fit within w x h; null when it can't be read.
	 */
	public static Bitmap getPhotoFileThumnail(String path, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// In this pass only the size is read and no pixel memory is allocated.
		BitmapFactory.decodeFile(path, opts);
		// A missing or unreadable file leaves the sizes non-positive.
		if (opts.outWidth <= 0 || opts.outHeight <= 0)
			return null;
		int sample = 1;
		// The power-of-two sample keeps doubling while the halved image still covers w x h. For
		// example, 4000x3000 for 500x500 gives 4, which decodes to 1000x750.
		while (opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h)
			sample *= 2;
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
