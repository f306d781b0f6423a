/*
 * Displays a thumbnail of a photo file chosen for publishing, as tall as its parent allows, with a
 * width that follows the bitmap's aspect ratio. Tapping the delete button deletes the file and
 * removes this view from its parent. releaseRes recycles the thumbnail bitmap.
 */
package cn.cydevex.zufang;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.cydevex.util.image.Util;

import java.io.File;

public class ViewPublishPhotoThumbnail extends FrameLayout implements View.OnClickListener {
	public ViewPublishPhotoThumbnail(Context context, String photoPath) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater)context.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_publish_photo_thumbnail, this, true);
		getViews();	
		photoFile = new File(photoPath);
		// The thumbnail is decoded once here, with 240 and 240 as arguments. Its width and height
		// then drive onMeasure.
		bmp = Util.getPhotoFileThumnail(photoPath, 240, 240);
		thumbnail.setImageBitmap(bmp);		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specSize = MeasureSpec.getSize(heightMeasureSpec);
		if(bmp == null){
			// The children are measured too, so the image and the delete button get their size.
			int squareSpec = MeasureSpec.makeMeasureSpec(specSize, MeasureSpec.EXACTLY);
			super.onMeasure(squareSpec, squareSpec);
		}
		else{
			int height = bmp.getHeight();
			int width = bmp.getWidth();
			// For example, a height of 120 with a 240x180 bitmap gives 120*240/180 = 160.
			int destWidth = specSize*width/height;
			int wMeasureSpec = MeasureSpec.makeMeasureSpec(destWidth, MeasureSpec.EXACTLY);
			super.onMeasure(wMeasureSpec, heightMeasureSpec);
		}
	}

	private void getViews(){
		bnDel = findViewById(R.id.bnDelPhoto);
		thumbnail = (ImageView)findViewById(R.id.imgPhoto);
		bnDel.setOnClickListener(this);
	}
	
	public File getPhotoFile(){
		return photoFile;
	}

	@Override
	public void onClick(View v) {
		// The file is deleted before the view detaches. The parent must be a ViewGroup for the
		// cast to work.
		delPhoto();
		((ViewGroup)getParent()).removeView(this);
	}
	
	private void delPhoto(){
		photoFile.delete();	
	}
	
	public void releaseRes(){
		if(bmp != null){
			// recycle frees the pixel memory, so call this only once the view no longer draws the
			// bitmap.
			bmp.recycle();
			bmp = null;
		}
	}
	
	private Bitmap bmp;
	private View bnDel;
	private ImageView thumbnail;

	private File photoFile;
}
