/*
 * Lists houses near the device, built on ActivityWithRefreshList with the nearby controller's
 * house querier. onCreate starts a location lookup, and onLocateFinish then either shows the
 * address and refreshes or shows an error whose click retries the lookup. Sort order and distance
 * limit are picked in single-choice dialogs and written to the querier and its filter. A refresh
 * runs only when the picked value differs from the current one. Filters are edited in
 * ActivityHouseFilter, and their changes are picked up in onResume. Progress dialogs and back
 * presses go through ActivityMain's static methods.
 */
package cn.cydevex.zufang;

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
import android.widget.TextView;

import cn.cydevex.ui.widget.ImageViewWithCheck;
import cn.cydevex.zufang.controller.INearby;
import cn.cydevex.zufang.model.ZufangApplication;

import com.umeng.analytics.MobclickAgent;

public class ActivityNearby extends ActivityWithRefreshList implements
		View.OnClickListener, INearby.Listener {
	private ImageViewWithCheck bnFilter;
	private INearby nearBy;
	private Button bnSortBy, bnDisLimit;
	private TextView headerText;
	private String[] sortByOptions, distanceLimitOptions;

	private static final int kDialogSortBy = 13;
	private static final int kDialogDisLimit = 14;
	/**
	 * Error type passed to setErrorMessage when location fails, and matched in onErrorMsgClick to
	 * retry.
	 */
	private static final int kLocationFail = 23;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_nearby);
		initData();
		// initData must run first, because nearBy is used here.
		super.initRefreshList(TransData.kHouseNearBy, nearBy.getHouseQuerier());
		getViews();
		initViews();
		setListener();
		// doLocation reads isSilence before the next line sets it to true, so later calls skip the
		// progress dialog unless the flag is changed again.
		doLocation();

		isSilence = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		// The filter icon is checked whenever any filter condition is set.
		if (nearBy.getHouseQuerier().getFilter().isEmpty())
			bnFilter.setChecked(false);
		else
			bnFilter.setChecked(true);

		// A refresh runs only when a location is already known and the filter reports a change,
		// for example after returning from ActivityHouseFilter.
		if (nearBy.getGeoPoint() != null
				&& nearBy.getHouseQuerier().getFilter().hasChange()) {
			doRefresh();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initData() {
		sortByOptions = getResources().getStringArray(R.array.str_ary_sort_by_options);
		distanceLimitOptions = getResources().getStringArray(R.array.str_ary_dis_limit_options);
		nearBy = ZufangApplication.controller().getINearby();
	}

	private void getViews() {
		headerText = (TextView) findViewById(R.id.nearbyHeadertext);
		bnSortBy = (Button) findViewById(R.id.bnNearbySortBy);
		bnDisLimit = (Button) findViewById(R.id.bnNearbyDistanceLimit);
		bnFilter = (ImageViewWithCheck) findViewById(R.id.bnNearbyHeaderFilter);
	}

	private void initViews() {
		// Button labels are looked up in the resource arrays by the querier's current indexes, so
		// each index must lie within its array.
		bnDisLimit
				.setText(distanceLimitOptions[nearBy.getHouseQuerier().getFilter()
										.getDistanceLimitIndex()]);
		bnSortBy.setText(sortByOptions[nearBy.getHouseQuerier().getOrderBy()]);
		headerText.setText("附近");
	}

	private void setListener() {
		findViewById(R.id.bnNearbyHeaderReLocation).setOnClickListener(this);
		bnFilter.setOnClickListener(this);
		bnSortBy.setOnClickListener(this);
		bnDisLimit.setOnClickListener(this);
		nearBy.setListener(this);
	}

	private void setDisLimit(int which) {
		// A pick equal to the current index is ignored, so choosing the same option again does not
		// reload the list.
		if (which != nearBy.getHouseQuerier().getFilter().getDistanceLimitIndex()) {
			bnDisLimit.setText(distanceLimitOptions[which]);
			nearBy.getHouseQuerier().getFilter().setDistanceLimitIndex(which);

			doRefresh();
		}
	}

	private void setSortBy(int which) {
		if (which != nearBy.getHouseQuerier().getOrderBy()) {
			bnSortBy.setText(sortByOptions[which]);
			nearBy.getHouseQuerier().setOrderBy(which);

			doRefresh();
		}
	}

	private void doLocation() {
		removeErrorMessage();

		if (!isSilence) {
			ActivityMain.showDlg("定位中");
		}

		nearBy.locate();
	}

	@Override
	protected void onDestroy() {

		// The listener is cleared so the controller no longer calls back into this destroyed
		// activity.
		nearBy.setListener(null);

		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes ActivityMain's dialog if one is showing; otherwise ActivityMain
		// handles the press.
		if (ActivityMain.isDlgShowing()) {
			ActivityMain.dismissDlg();
		} else {
			ActivityMain.backPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bnNearbyHeaderReLocation:
			doLocation();
			break;
		case R.id.bnNearbyHeaderFilter:
			showFilter();
			break;
		case R.id.bnNearbyDistanceLimit:
			showDialog(ActivityNearby.kDialogDisLimit);
			break;
		case R.id.bnNearbySortBy:
			showDialog(ActivityNearby.kDialogSortBy);
			break;
		}
	}

	private void showFilter() {
		Intent intent = new Intent(this, ActivityHouseFilter.class);
		intent.putExtra(ActivityHouseFilter.FILTER_TYPE, ActivityHouseFilter.NEARBY_FILTER);
		startActivity(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		Context dialogContext = new ContextThemeWrapper(this,
				android.R.style.Theme_Light);
		switch (id) {
		case kDialogSortBy: {
			ArrayAdapter<String> dlgSelectAdapter = new ArrayAdapter<String>(
					dialogContext, android.R.layout.simple_list_item_single_choice,
					sortByOptions);

			AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
			// The current order index preselects the checked row, and the picked position indexes
			// sortByOptions directly; for example, picking row 2 sets the button to
			// sortByOptions[2] and calls setOrderBy(2).
			builder.setSingleChoiceItems(dlgSelectAdapter, nearBy
					.getHouseQuerier().getOrderBy(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The dialog is closed before setSortBy, which may start a refresh.
							dialog.dismiss();
							setSortBy(which);
						}
					});
			dlg = builder.create();
			break;
		}
		case kDialogDisLimit: {
			ArrayAdapter<String> dlgSelectAdapter = new ArrayAdapter<String>(
					dialogContext,
					android.R.layout.simple_list_item_single_choice,
					distanceLimitOptions);
			AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
			builder.setSingleChoiceItems(dlgSelectAdapter, nearBy
					.getHouseQuerier().getFilter().getDistanceLimitIndex(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							setDisLimit(which);
						}
					});
			dlg = builder.create();
			break;
		}
		}

		return dlg;
	}

	@Override
	public void onLocateFinish(boolean succ) {
		if (!succ) {
			// This closes the progress dialog that doLocation may have shown before the error
			// message is put up.
			ActivityMain.dismissDlg();
			setErrorMessage(getString(R.string.bn_error_msg_loc_fail),
					kLocationFail);
		} else {
			// The resolved address replaces the header text, and onAddressUpdate updates it again
			// later.
			headerText.setText(nearBy.getAddress());
			doRefresh();
		}
	}

	@Override
	public void onAddressUpdate() {
		headerText.setText(nearBy.getAddress());
	}
	
	@Override
	public boolean onErrorMsgClick(int errorType) {
		boolean handled = true;
		// The base class handles its own error types first; only when it declines is kLocationFail
		// retried, and any other type returns false.
		if(!super.onErrorMsgClick(errorType)){
			switch(errorType){
			case kLocationFail:
				doLocation();
				break;
			default:
				handled = false;
				break;
			}
		}
		
		return handled;
	}
}
