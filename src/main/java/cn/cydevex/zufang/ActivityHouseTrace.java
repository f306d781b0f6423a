/*
 * Lets the user set up and run a house trace by choosing a location, a filter and a distance
 * limit, then shows the traced houses in the refreshable list inherited from
 * ActivityWithRefreshList. Its state lives in the shared ITracer from the application controller:
 * this screen reads the tracer's coordinate, tracing flag and querier filter, and writes them back
 * when a trace starts or stops or an option changes. Two view groups swap visibility, with the
 * condition form shown while idle and the house list shown while tracing. Location and filter are
 * picked in child activities, whose results come back through onActivityResult.
 */
package cn.cydevex.zufang;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import cn.cydevex.zufang.controller.ITracer;
import cn.cydevex.zufang.model.ZufangApplication;
import cn.cydevex.zufang.ui.TwoTextButton;

import com.baidu.mapapi.GeoPoint;
import com.umeng.analytics.MobclickAgent;

public class ActivityHouseTrace extends ActivityWithRefreshList implements View.OnClickListener {
	/**
	 * Request code for ActivitySelectLocation; onActivityResult acts on it only when the result is
	 * RESULT_OK.
	 */
	private static final int kRequestSelectLoc = 13;
	/**
	 * Dialog id for the distance-limit chooser, passed to showDialog and matched in
	 * onCreateDialog; it shares the value 14 with kRequestTraceFilter, but dialog ids and request
	 * codes are separate id spaces.
	 */
	private static final int kDialogDisLimit = 14;
	private static final int kRequestTraceFilter = 14;

	private View viewGroupTraceCondition;
	private View viewGroupTraceHouses;
	private TwoTextButton bnTraceLoc;
	private TwoTextButton bnTraceCondition;
	private Button bnTraceDistanceLimit;
	private ITracer tracer;
	/**
	 * Point to trace around; null means none is chosen yet, and checkConditionAndShowError then
	 * blocks starting a trace.
	 */
	private GeoPoint location = null;
	/**
	 * Labels indexed by the filter's distance-limit index, so that index must stay within this
	 * array.
	 */
	private String[] distanceLimitOptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_house_trace);

		// The tracer is fetched before getViews and initViews because initViews reads its tracing
		// flag and filter.
		tracer = ZufangApplication.controller().getITracer();
		location = tracer.getCoordinate();
		distanceLimitOptions = getResources().getStringArray(R.array.str_ary_dis_limit_options);

		getViews();
		initViews();
		setListener();

		// The refresh list is bound to the tracer's querier, so doRefresh reloads houses with the
		// current filter and distance limit.
		super.initRefreshList(TransData.kHouseTrace, tracer.getHouseQuerier());
	}

	private void getViews() {
		viewGroupTraceCondition = findViewById(R.id.viewGroupHouseTraceSetting);
		viewGroupTraceHouses = findViewById(R.id.viewGroupHouseTrace);
		bnTraceLoc = (TwoTextButton) findViewById(R.id.bnTraceLoc);
		bnTraceCondition = (TwoTextButton) findViewById(R.id.bnTraceCondition);
		bnTraceDistanceLimit = (Button) findViewById(R.id.bnTraceDistanceLimit);
	}

	private void initViews() {
		// Restores the panel that matches the tracer's state, so reopening the screen while a
		// trace runs shows the results directly.
		if (tracer.isTracing()) {
			viewGroupTraceHouses.setVisibility(View.VISIBLE);
			viewGroupTraceCondition.setVisibility(View.INVISIBLE);
		} else {
			viewGroupTraceHouses.setVisibility(View.INVISIBLE);
			viewGroupTraceCondition.setVisibility(View.VISIBLE);
		}

		bnTraceLoc.setTitle(getString(R.string.bn_title_trace_loc));
		// A coordinate restored from the tracer is labelled as chosen; when it is null, onResume
		// fills the label instead.
		if (location != null) {
			bnTraceLoc.setText("已选择");
		}

		bnTraceCondition.setTitle(getString(R.string.bn_title_trace_condition));
		bnTraceCondition.setText(tracer.getHouseQuerier().getFilter()
				.toString());
		bnTraceDistanceLimit.setText(distanceLimitOptions[tracer.getHouseQuerier().getFilter().getDistanceLimitIndex()]);
	}

	private void setListener() {
		(findViewById(R.id.bnResetTraceCondition))
				.setOnClickListener(this);
		(findViewById(R.id.bnOk)).setOnClickListener(this);
		bnTraceLoc.setOnClickListener(this);
		bnTraceCondition.setOnClickListener(this);
		bnTraceDistanceLimit.setOnClickListener(this);
	}
	
	/**
	 * Takes the chooser's position; reselecting the current index does nothing. Example: the
	 * current index is 1 and the user picks 2, so the button shows option 2, the filter stores 2
	 * and doRefresh runs.
	 */
	private void setDisLimit(int which) {
		if (which != tracer.getHouseQuerier().getFilter().getDistanceLimitIndex()) {
			bnTraceDistanceLimit.setText(distanceLimitOptions[which]);	
			tracer.getHouseQuerier().getFilter().setDistanceLimitIndex(which);
			doRefresh();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		// Falls back to the nearby module's point while nothing is chosen; if that is also null,
		// the label shows the unselected text and starting stays blocked.
		if (location == null) {
			location = ZufangApplication.controller().getINearby().getGeoPoint();
			if (location == null) {
				bnTraceLoc.setText("未选择");
			} else {
				bnTraceLoc.setText("当前位置");
			}
		}

		// Tells the tracer this screen is in the foreground; onPause clears the flag again.
		tracer.setActivityState(true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		tracer.setActivityState(false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The filter label is reread whatever the result code, because the label comes from the
		// querier's filter and not from the returned intent.
		if (requestCode == kRequestTraceFilter) {
			bnTraceCondition.setText(tracer.getHouseQuerier().getFilter()
					.toString());
		} else if (resultCode == Activity.RESULT_OK) {
			if (requestCode == kRequestSelectLoc) {
				// Coordinates come back as integer microdegrees; a missing extra reads as 0.
				int latitudeE6 = data.getIntExtra(
						ActivitySelectLocation.kLatitudeE6, 0);
				int longitudeE6 = data.getIntExtra(
						ActivitySelectLocation.kLongitudeE6, 0);
				location = new GeoPoint(latitudeE6, longitudeE6);
				bnTraceLoc.setText("已选择");
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bnOk:
			if (checkConditionAndShowError()) {
				startTrace();
			}
			break;
		case R.id.bnTraceLoc:
			selectTraceLoc();
			break;
		case R.id.bnTraceCondition:
			setTraceCondition();
			break;
		case R.id.bnResetTraceCondition:
			stopTrace();
			break;
		case R.id.bnTraceDistanceLimit:
			showDialog(kDialogDisLimit);
		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		// Dialogs use a light theme through a wrapped context, whatever the activity theme is.
		final Context dialogContext = new ContextThemeWrapper(this,	android.R.style.Theme_Light);

		switch (id) {
		case kDialogDisLimit:
			ArrayAdapter<String> dlgSelectAdapter = new ArrayAdapter<String>(
					dialogContext, android.R.layout.simple_list_item_single_choice,
					distanceLimitOptions);
			AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
			builder.setSingleChoiceItems(dlgSelectAdapter,
					tracer.getHouseQuerier().getFilter().getDistanceLimitIndex(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The dialog closes before setDisLimit, which may start a list
							// refresh.
							dialog.dismiss();
							setDisLimit(which);
						}
					});

			dlg = builder.create();
			break;
		default:
			break;
		}

		return dlg;
	}

	/**
	 * Passes the current point, if there is one, so the picker can start there; with no point the
	 * extras are left out.
	 */
	private void selectTraceLoc() {
		Intent intent = new Intent(this, ActivitySelectLocation.class);
		if (location != null) {
			intent.putExtra(ActivitySelectLocation.kLatitudeE6,
					location.getLatitudeE6());
			intent.putExtra(ActivitySelectLocation.kLongitudeE6,
					location.getLongitudeE6());
		}

		startActivityForResult(intent, kRequestSelectLoc);
	}

	private boolean checkConditionAndShowError() {
		boolean ret = false;

		if (location == null) {
			Toast.makeText(this, "请选择跟踪地点", Toast.LENGTH_SHORT).show();
		} else {
			ret = true;
		}

		return ret;
	}

	private void startTrace() {
		// The coordinate is handed to the tracer before startTrace, so the trace uses the point
		// chosen here.
		tracer.setCoordinate(location);
		tracer.startTrace();
		viewGroupTraceHouses.setVisibility(View.VISIBLE);
		viewGroupTraceCondition.setVisibility(View.INVISIBLE);
		
		doRefresh();
	}
	
	/**
	 * Stops the trace and shows the condition form again; location keeps its last value and is
	 * refilled from the nearby point only when it is null.
	 */
	private void stopTrace() {
		tracer.stopTrace();
		viewGroupTraceHouses.setVisibility(View.INVISIBLE);
		viewGroupTraceCondition.setVisibility(View.VISIBLE);
		if (location == null) {
			location = ZufangApplication.controller().getINearby().getGeoPoint();
			if (location == null) {
				bnTraceLoc.setText("未选择");
			} else {
				bnTraceLoc.setText("当前位置");
			}
		}
	}

	private void setTraceCondition() {
		Intent intent = new Intent(this, ActivityHouseFilter.class);
		intent.putExtra(ActivityHouseFilter.FILTER_TYPE, ActivityHouseFilter.TRACE_FILTER);
		startActivityForResult(intent, kRequestTraceFilter);
	}

	@Override
	public void onBackPressed() {
		if (ActivityMain.isDlgShowing()) {
			ActivityMain.dismissDlg();
		} else {
			ActivityMain.backPressed();
		}
	}

}
