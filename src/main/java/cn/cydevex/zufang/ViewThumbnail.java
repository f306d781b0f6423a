/*
 * Shows a picture's thumbnail with its width scaled to the given height by the bitmap's aspect
 * ratio, and square while no bitmap is held. It asks for a download at once. After a successful
 * download it swaps in the new bitmap and lays itself out again. clear returns the bitmap and
 * unregisters.
 */
package cn.cydevex.zufang;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import cn.cydevex.zufang.controller.IPicture;
import cn.cydevex.zufang.model.ZufangApplication;

@SuppressLint("ViewConstructor")
public class ViewThumbnail extends ImageView implements IPicture.Listener {

	public ViewThumbnail(Context context, Bitmap defBmp, IPicture pic) {
		super(context);
		this.pic = pic;
		pic.registerListener(this);
		picBmp = pic.getBitmap(true);
		if(picBmp != null){
			setImageBitmap(picBmp);
			// requestLayout is needed because the measured width depends on the bitmap's shape.
			requestLayout();
		}
		else{
			setImageBitmap(defBmp);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specSize = View.MeasureSpec.getSize(heightMeasureSpec);
		if(picBmp == null){
			setMeasuredDimension(specSize, specSize);
		}
		else{

			int height = picBmp.getHeight();
			int width = picBmp.getWidth();
			// For example, a height of 100 with a 300x200 bitmap gives 100*300/200 = 150.
			int destWidth = specSize*width/height;
			setMeasuredDimension(destWidth, specSize);
		}		
	}
	
	@Override
	public void onDownloadFinish(boolean succ) {
		if(succ){
			// A bitmap already held is handed back first, as each getBitmap counts a reference.
			if(picBmp != null) ZufangApplication.controller().getIPictureManager().releaseBitmap(picBmp, false);
			picBmp = pic.getBitmap(true);
			if(picBmp != null){
				setImageBitmap(picBmp);
				requestLayout();
			}
		}		
	}
	public void clear(){
		if(picBmp != null){
			ZufangApplication.controller().getIPictureManager().releaseBitmap(picBmp, false);
			picBmp = null;
		}
		pic.unregisterListener(this);
	}

	private Bitmap picBmp = null;
	private IPicture pic;
}
