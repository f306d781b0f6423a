/*
 * Shows one house in a list row: title, distance, publish time, short rent and a cover picture.
 * setHouse fills the row and moves the row's picture-download listener from the old house's cover
 * to the new one, so onDownloadFinish reads the cover of the house now shown. The row holds one
 * cover bitmap at a time and hands the previous one back to the picture manager before loading the
 * next. Placeholder bitmaps are static and shared by all rows.
 */
package cn.cydevex.zufang;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.zufang.controller.IHouse;
import cn.cydevex.zufang.controller.IPicture;
import cn.cydevex.zufang.model.ZufangApplication;

public class ViewHouseItem extends LinearLayout implements IPicture.Listener {
	private	TextView	houseTitle;
	private	TextView	houseLocation;
	private	TextView	housePublishTime;
	private	TextView	housePrice;
	private	ImageView	housePic;
	private	IHouse house;
	private	ImageView	m_house_location_icon;
	private Bitmap	m_cover_bmp;
	
	/**
	 * Decoded once, by the first row built, and reused by every later row.
	 */
	public	static	Bitmap	defBmp = null;
	public	static	Bitmap	defBmpLoading = null;
	
	public	ViewHouseItem(Context context){
		super(context);
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater)context.getSystemService(infService);
		li.inflate(R.layout.view_house_item, this, true);
		if(defBmp==null){
			defBmp = BitmapFactory.decodeResource(
					context.getResources(), 
					R.drawable.without_photo_avatar_1);
			defBmpLoading = BitmapFactory.decodeResource(
					context.getResources(), 
					R.drawable.picture_loading_small);
		}
		getViews();
	}
	
	private	void	getViews(){
		houseTitle = (TextView)findViewById(R.id.textHouseTitle);
		houseLocation = (TextView)findViewById(R.id.textHouseLocation);
		housePublishTime = (TextView)findViewById(R.id.textHousePublishTime);
		housePic = (ImageView)findViewById(R.id.houseItemPic);
		housePrice = (TextView)findViewById(R.id.houseItemPrice);
		m_house_location_icon = (ImageView)findViewById(R.id.iconHouseLocation);
	}
	
	public	void setHouse(IHouse house){
		// Binding the same house again does nothing, so the listener is not registered twice and
		// the bitmap is kept.
		if(this.house!=house){
			//取消背景监听
			if(this.house!=null && this.house.getCoverPicture()!=null){
				this.house.getCoverPicture().unregisterListener(this);
			}
			//更新界面数据
			houseTitle.setText(house.title());
			String	dis = house.distance();
			// Without a distance, both the text and its icon are removed from the layout. With
			// one, both are shown again, since the row may have hidden them for an earlier house.
			if(null==dis){
				houseLocation.setVisibility(View.GONE);
				m_house_location_icon.setVisibility(View.GONE);
			}else{
				houseLocation.setText(dis);
				houseLocation.setVisibility(View.VISIBLE);
				m_house_location_icon.setVisibility(View.VISIBLE);
			}
			
			housePublishTime.setText(house.publishTimeStr());
			housePrice.setText(house.rentShort());
			//记录新房子
			this.house = house;
			//更新背景图
			if(m_cover_bmp!=null){
				//释放旧图片
				ZufangApplication.controller().
				getIPictureManager().
				releaseBitmap(m_cover_bmp, false);
				m_cover_bmp = null;
			}
			if(house.getCoverPicture()!=null){
				house.getCoverPicture().registerListener(this);
				// A null bitmap shows the loading image until onDownloadFinish(true) replaces it;
				// a house with no cover picture gets the default image.
				m_cover_bmp = house.getCoverPicture().getBitmap(true);
				if(m_cover_bmp == null)
					housePic.setImageBitmap(defBmpLoading);
				else	housePic.setImageBitmap(m_cover_bmp);
			}else
				housePic.setImageBitmap(defBmp);
		}
	}

	@Override
	public void onDownloadFinish(boolean succ) {
		// A failed download leaves the loading image in place.
		if(succ){
			m_cover_bmp = house.getCoverPicture().getBitmap(true);
			if(m_cover_bmp != null)
				housePic.setImageBitmap(
					m_cover_bmp);
		}
	}
}
