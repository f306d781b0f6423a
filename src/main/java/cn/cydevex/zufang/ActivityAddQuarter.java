/*
 * Lets the user enter a quarter name and choose its map location, then records both with the
 * coordinate manager and returns the name to the caller. The name field is filled from the
 * starting intent. The location starts as the nearby module's current point and is replaced by
 * whatever ActivitySelectLocation returns.
 */
package cn.cydevex.zufang;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.cydevex.zufang.model.ZufangApplication;
import cn.cydevex.zufang.ui.TwoTextButton;

import com.baidu.mapapi.GeoPoint;
import com.umeng.analytics.MobclickAgent;

/**
 * Screen for naming a quarter and fixing its map location; on OK it records the name and location
 * with the coordinate manager and returns the name under ActivityQuarterInput.kQuarterName.
 */
public class ActivityAddQuarter extends Activity implements View.OnClickListener {
	
	/**
	 * Request code that ties the result in onActivityResult to the location picker started from
	 * bnQuarterLoc.
	 */
	private static final int kRequestSelectLoc = 13;
	
	/**
	 * Stays null until a default or picked point is known, and checkInputAndShowError refuses OK
	 * while it is null.
	 */
	private GeoPoint location = null;
	private EditText editQuarterName;
	private TwoTextButton bnQuarterLoc;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_quarter);
		
		findViewById(R.id.bnBack).setOnClickListener(this);
		bnQuarterLoc = (TwoTextButton) findViewById(R.id.bnQuarterLoc);
		bnQuarterLoc.setOnClickListener(this);
		findViewById(R.id.bnOk).setOnClickListener(this);
		editQuarterName = (EditText) findViewById(R.id.editQuarterName);
		editQuarterName.setText(getIntent().getStringExtra(ActivityQuarterInput.kQuarterName));
		
		bnQuarterLoc.setTitle(getString(R.string.title_quarter_location));
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
		// Fills the default only when nothing is set yet. onActivityResult runs before onResume,
		// so a point the user just picked is not overwritten here. The button label shows whether
		// a current position was found.
		if (location == null){
			location = ZufangApplication.controller().getINearby().getGeoPoint();
			if (location == null)
				bnQuarterLoc.setText("未设置");
			else
				bnQuarterLoc.setText("默认当前位置");
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.bnOk:
			if (checkInputAndShowError()){
				Intent data = new Intent();
				data.putExtra(ActivityQuarterInput.kQuarterName, editQuarterName.getText().toString());
				// Stores the pairing of the name with the chosen point before returning, because
				// the caller receives only the name.
				ZufangApplication.controller().getICoordinateManager().
				addCoordinate(editQuarterName.getText().toString(), location);
				setResult(RESULT_OK, data);
				finish();
			}
			break;
		case R.id.bnBack:
			this.finish();
			break;
		case R.id.bnQuarterLoc:
			Intent intent = new Intent(this, ActivitySelectLocation.class);
			// Passes the current point so the picker can start from it; with no point, the extras
			// are left out.
			if (location != null){
				intent.putExtra(ActivitySelectLocation.kLatitudeE6, location.getLatitudeE6());
				intent.putExtra(ActivitySelectLocation.kLongitudeE6, location.getLongitudeE6());
			}
			
			this.startActivityForResult(intent, kRequestSelectLoc);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if (resultCode == RESULT_OK && requestCode == kRequestSelectLoc){
			// Missing extras fall back to 0, which gives a point at latitude and longitude zero.
			int latitudeE6 = data.getIntExtra(ActivitySelectLocation.kLatitudeE6, 0);
			int longitudeE6 = data.getIntExtra(ActivitySelectLocation.kLongitudeE6, 0);
			location = new GeoPoint(latitudeE6, longitudeE6);
			bnQuarterLoc.setText("用户已选择");
		}
	}
	
	
	private boolean checkInputAndShowError(){
		boolean result = false;
		// The name is checked before the location, so only the first missing input gets a toast.
		if (editQuarterName.getText().length() == 0){
			Toast.makeText(this, "请输入小区名称", Toast.LENGTH_SHORT).show();
		}
		else if (location == null){
			Toast.makeText(this, "请设置小区位置", Toast.LENGTH_SHORT).show();
		}
		else
			result = true;
		return result;			
	}
}
