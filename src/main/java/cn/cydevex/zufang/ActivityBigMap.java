/*
 * Shows one point on a full-screen Baidu map with a marker, and can also show the user's own
 * position and compass. The caller passes the point as E6 latitude and longitude ints, a header
 * name and a show-me flag in the intent. onCreate reads these, loads the marker bitmap and then
 * builds the map. onPause and onResume switch the location overlay off and on.
 */
package cn.cydevex.zufang;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.cydevex.zufang.model.ZufangApplication;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.Overlay;
import com.umeng.analytics.MobclickAgent;

public class ActivityBigMap extends MapActivity implements View.OnClickListener {
	private MapView mapView = null;
	private TextView headerText = null;
	
	private GeoPoint centerPoint = null;
	private String centerName = null;
	
	private boolean needShowMe = false;
	private MyLocationOverlay mLocationOverlay = null;
	
	public static final String LATITUDE_E6 = "latitudeE6";
	public static final String LONGITUDE_E6 = "longitudeE6";
	/**
	 * Extra key for the header text; callers must use this constant, because the key string itself
	 * is what gets matched.
	 */
	public static final String CENTER_NAME = "cneter_name";
	public static final String NEED_SHOW_ME = "need_show_me";
	
	/**
	 * Marker overlay fixed to one geographic point. It draws the activity's mapMark, so it relies
	 * on onCreate having decoded that bitmap before the overlay is added.
	 */
	public class HouseOverlay extends Overlay{
		GeoPoint geoPoint = null;
		Paint paint = new Paint();
		
		public HouseOverlay(GeoPoint loc){
			geoPoint = loc;
		}
		
		@Override
		public void draw (Canvas canvas, MapView mapView, boolean shadow){
			
			// Converts the point to screen pixels on every draw, so the marker follows pans and
			// zooms.
			Point r = mapView.getProjection().toPixels(geoPoint, null);
			
			// Centres the bitmap horizontally and puts its bottom edge 15 px below the point; a
			// 40x50 mark at pixel (100, 200) is drawn at (80, 165), with its bottom at 215.
			canvas.drawBitmap(mapMark, r.x - mapMark.getWidth() / 2,
					r.y + 15 - mapMark.getHeight(), paint);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_big_map);
		super.initMapActivity(ZufangApplication.controller().getBMapManager());
		
		Intent intent = getIntent();
		int center_lat_e6 = intent.getIntExtra(LATITUDE_E6, 0);
		int center_lng_e6 = intent.getIntExtra(LONGITUDE_E6, 0);
		centerPoint = new GeoPoint(center_lat_e6, center_lng_e6);
		centerName = intent.getStringExtra(CENTER_NAME);
		// Missing coordinates default to 0, and a missing flag defaults to true, so the user's
		// position is shown unless the caller turns it off.
		needShowMe = intent.getBooleanExtra(NEED_SHOW_ME, true);
		
		// Decoded before initViews adds the HouseOverlay that draws it.
		mapMark = BitmapFactory.decodeResource(this.getResources(), R.drawable.map_mark);
		
		getViews();
		initViews();
	}
	
	private void getViews(){
		mapView = (MapView) findViewById(R.id.viewBMap);
		headerText = (TextView) findViewById(R.id.headerTextBigMap);
	}
	
	private void initViews(){
		headerText.setText(centerName);
		mapView.setBuiltInZoomControls(true);
		// set center
		MapController mapController = mapView.getController();
		mapController.setCenter(centerPoint);
		mapController.setZoom(15);
		
		if (needShowMe){
			mLocationOverlay = new MyLocationOverlay(this, mapView);
			mLocationOverlay.enableCompass();
			mLocationOverlay.enableMyLocation();
			mapView.getOverlays().add(mLocationOverlay);
		}
		
		mapView.getOverlays().add(new HouseOverlay(centerPoint));
		findViewById(R.id.bnBack).setOnClickListener(this);
	}
	
	@Override
	protected void onPause(){
		// mLocationOverlay exists only when needShowMe is true, so both lifecycle methods guard on
		// the same flag.
		if (needShowMe){
			mLocationOverlay.disableMyLocation();
			mLocationOverlay.disableCompass();
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume(){
		if (needShowMe){
			mLocationOverlay.enableMyLocation();
			mLocationOverlay.enableCompass();
		}
		// If the map activity fails to resume, the screen closes and the analytics resume call is
		// skipped.
		try {
			super.onResume();
		} catch (Exception e){
			this.finish();
			return;
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}


	@Override
	public void onClick(View v) {
		// Only the back button is registered with this listener, so any click closes the screen.
		ActivityBigMap.this.finish();
	}
	
	private Bitmap mapMark;

}
