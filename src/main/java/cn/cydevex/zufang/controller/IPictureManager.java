/*
 * Takes back bitmaps. The views pass isFull as true for full pictures and false for thumbnails.
 */
package cn.cydevex.zufang.controller;

import android.graphics.Bitmap;

public interface IPictureManager {
	//所有对IPicture.getBitmap()得到的Bitmap都调用此函数回收内存
	public void releaseBitmap(Bitmap bmp, boolean isFull);
}
