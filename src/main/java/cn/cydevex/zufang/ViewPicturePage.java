/*
 * Shows one picture at full size, first from the bitmap already available or a default, and loads
 * the picture again after a successful download. clear must be called to return the bitmap and
 * stop listening.
 */
package cn.cydevex.zufang;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import cn.cydevex.zufang.controller.IPicture;
import cn.cydevex.zufang.model.ZufangApplication;

public class ViewPicturePage extends ImageView implements IPicture.Listener {
	public ViewPicturePage(Context context, Bitmap defBmp, IPicture pic) {
		super(context);
		this.pic = pic;
		pic.registerListener(this);
		picBmp = pic.getBitmap(false);
		if(picBmp != null){
			setImageBitmap(picBmp);
		}
		else{
			setImageBitmap(defBmp);
		}
	}
	
	public void show(){
		// Only the first bitmap obtained is kept, so later calls and download events do nothing
		// more.
		if(picBmp == null){
			picBmp = pic.getBitmap(true);
			if(picBmp != null){
				setImageBitmap(picBmp);
			}
		}
	}
	
	@Override
	public void onDownloadFinish(boolean succ) {
		if(succ){
			show();
		}
	}
	
	public void clear(){
		if(picBmp != null){
			ZufangApplication.controller().getIPictureManager().releaseBitmap(picBmp, true);
			picBmp = null;
		}
		pic.unregisterListener(this);
	}

	private Bitmap picBmp = null;
	private IPicture pic;
}
