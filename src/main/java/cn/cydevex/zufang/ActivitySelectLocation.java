/*
 * onCreate takes the start point from the E6 extras when the latitude extra is present, or else
 * from the nearby controller. It centres the map there at zoom 15 and adds an overlay that draws
 * the mark at point. A search keeps its query id, and onQuerySucc fills the list only for that id.
 * Tapping a name replaces point with that name's coordinate. OK returns the current point, if
 * there is one.
 */
package cn.cydevex.zufang;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import cn.cydevex.zufang.controller.ICoordinateManager;
import cn.cydevex.zufang.model.ZufangApplication;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;

/**
 * Picks a point: the map opens on the point passed in (or the current location), and a search
 * lists the districts and locations whose names match; the chosen one is returned as E6 extras.
 */
public class ActivitySelectLocation extends MapActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, ICoordinateManager.Listener {
	/**
	 * The same keys serve for the start point passed in and for the result. Values are degrees
	 * times 1,000,000, so 39.9 degrees is 39900000.
	 */
	public static final String kLatitudeE6 = "latitudeE6";
	public static final String kLongitudeE6 = "longitudeE6";

	private MapView mapView;
	private EditText editSearchKey;
	private ArrayAdapter<String> resultAdapter;
	private ICoordinateManager coordinateMgr;
	private int queryId;
	private GeoPoint point;
	private Bitmap mapMark;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_location);
		initMapActivity(ZufangApplication.controller().getBMapManager());
		coordinateMgr = ZufangApplication.controller().getICoordinateManager();
		mapMark = BitmapFactory.decodeResource(getResources(), R.drawable.map_mark);

		mapView = (MapView) findViewById(R.id.viewBMap);
		editSearchKey = (EditText) findViewById(R.id.editSearchKey);
		ListView listLocSearch = (ListView) findViewById(R.id.listLocSearch);
		resultAdapter = new ArrayAdapter<String>(this, R.layout.view_search_history_item, R.id.itemText);
		listLocSearch.setAdapter(resultAdapter);
		listLocSearch.setOnItemClickListener(this);
		findViewById(R.id.bnDoSearch).setOnClickListener(this);
		findViewById(R.id.bnBack).setOnClickListener(this);
		findViewById(R.id.bnOk).setOnClickListener(this);

		Intent intent = getIntent();
		// Only the latitude extra is checked, so if it comes without a longitude, the longitude
		// reads as 0.
		if (intent.hasExtra(kLatitudeE6))
			point = new GeoPoint(intent.getIntExtra(kLatitudeE6, 0), intent.getIntExtra(kLongitudeE6, 0));
		else
			point = ZufangApplication.controller().getINearby().getGeoPoint();
		mapView.getController().setZoom(15);
		// With no point, the map keeps its own centre and the overlay draws nothing.
		if (point != null)
			mapView.getController().setCenter(point);
		mapView.getOverlays().add(new Overlay() {
			@Override
			public void draw(Canvas canvas, MapView mapView, boolean shadow) {
				// Reads the field point on every draw, so a point chosen later in onItemClick is
				// drawn without adding a new overlay.
				if (point != null) {
					Point r = mapView.getProjection().toPixels(point, null);
					// Puts the mark's bottom centre on the point. For a 40x60 mark at pixel
					// (200,300), the bitmap is drawn from (180,240).
					canvas.drawBitmap(mapMark, r.x - mapMark.getWidth() / 2, r.y - mapMark.getHeight(), null);
				}
			}
		});
		coordinateMgr.registerListener(this);
	}

	@Override
	protected void onDestroy() {
		coordinateMgr.unregisterListener(this);
		super.onDestroy();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bnDoSearch:
			String key = editSearchKey.getText().toString().trim();
			// An empty key starts no query, and queryId keeps its old value.
			if (key.length() != 0)
				queryId = coordinateMgr.querySimilarDistrictOrLocation(key);
			break;
		case R.id.bnBack:
			finish();
			break;
		case R.id.bnOk:
			// Without a point the activity still finishes but sets no result, so the caller
			// receives RESULT_CANCELED.
			if (point != null) {
				Intent data = new Intent();
				data.putExtra(kLatitudeE6, point.getLatitudeE6());
				data.putExtra(kLongitudeE6, point.getLongitudeE6());
				setResult(RESULT_OK, data);
			}
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// If no coordinate is found, point becomes null: the mark disappears and OK then returns
		// no result.
		point = ZufangApplication.instance().getCoordinateManager().getCoordinate(resultAdapter.getItem(position));
		if (point != null)
			mapView.getController().setCenter(point);
	}

	@Override
	public void onQuerySucc(int id, String[] names) {
		// Answers to earlier queries are dropped.
		if (id == queryId) {
			resultAdapter.clear();
			for (String name : names)
				resultAdapter.add(name);
		}
	}
}
