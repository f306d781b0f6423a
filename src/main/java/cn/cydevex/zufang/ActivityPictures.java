/*
 * Shows a house's pictures full-screen in a pager. The house comes from the launching intent, and
 * the start page comes from kSelecteItemId. One ViewPicturePage per picture is built up front and
 * kept in views, and the adapter adds these same views to the pager and removes them again. The
 * header shows the current page as "n/total", and in onDestroy every page is cleared and the
 * shared loading bitmap is recycled.
 */
package cn.cydevex.zufang;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.cydevex.zufang.controller.IHouse;
import cn.cydevex.zufang.controller.IPicture;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ActivityPictures extends Activity {
	public static final String kSelecteItemId = "selecte_item_id";
	private ArrayList<View> views;
	private TextView headerText;
	private ViewPager viewPager;
	private PicPageAdapter adapter;
	private IPicture[] pics = null;
	/**
	 * Loading bitmap shared by every page, decoded once in onCreate.
	 */
	private Bitmap defBmp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_picture);
		defBmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.picture_loading_big);
		getViews();
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		// views is null when no house was found and the activity finished early.
		if(views != null){
			for(View view : views){
				ViewPicturePage picPage = (ViewPicturePage)view;
				picPage.clear();
			}
		}
		defBmp.recycle();
		
		super.onDestroy();
	}

	private void getViews() {
		headerText = (TextView) findViewById(R.id.headerTextPictureCount);
		viewPager = (ViewPager) findViewById(R.id.pictureViewPager);
	}

	private void initViews() {
		Intent intent = getIntent();
		IHouse house = TransData.getHouseFromIntent(intent);
		if (house != null) {
			pics = house.getPictures();

			views = new ArrayList<View>();
			for (int i = 0; i != pics.length; i++) {
				View v = new ViewPicturePage(this, defBmp, pics[i]);
				views.add(v);
			}
			
			adapter = new PicPageAdapter();
			viewPager.setAdapter(adapter);
			// Without the extra, the pager opens on page 0.
			viewPager.setCurrentItem(intent.getIntExtra(kSelecteItemId, 0));
			
			findViewById(R.id.bnBack).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
		}else{
			// If the intent carries no house, the activity closes without showing anything.
			finish();
		}
	}
	
	private void updateTitle(Integer pageId) {
		// Positions start at zero, so with 5 pictures position 0 shows "1/5".
		pageId++;
		headerText.setText(pageId.toString() + '/'
				+ Integer.valueOf(views.size()).toString());
	}

	private class PicPageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page object is the view itself, as returned by instantiateItem.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position));
			return views.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			((ViewPicturePage) object).show();
			updateTitle(position);
		}
	}
}
