/*
 * Shows one of the user's house lists in a ListView, taking the list from the user module
 * according to the source code in the launching intent. The IHouseList object backs the adapter
 * and calls onListUpdate when it changes, which redraws the list; the registration made in
 * setListener is undone in onDestroy. Tapping an item opens its details, and a long press offers a
 * single action that removes the item from the backing list.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.zufang.controller.IHouseList;
import cn.cydevex.zufang.model.ZufangApplication;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * Lists the user's favourite, contacted or published houses, chosen by the TransData.kHouseSource
 * extra, and updates as the list changes.
 */
public class ActivityHouses extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, IHouseList.Listener {
	private IHouseList houses;
	/**
	 * Source code read from the intent, -1 when absent; it also chooses the dialog label and is
	 * passed on to ActivityHouseInfo.
	 */
	private int houseSource;
	/**
	 * List index picked by the last long press, already corrected for the header row.
	 */
	private int destIndex;
	private ListView houseList;
	private AdapterHouseItem listAdapter;
	private TextView headerText;
	private static final int kDlgDelete = 13;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_houses);

		// getViews runs first because initData writes the header title, and initData must come
		// before initViews and setListener, which both use houses.
		getViews();
		initData();
		initViews();
		setListener();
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
		super.onDestroy();
		houses.unregisterListener(this);
	}

	private void initData() {
		houseSource = getIntent().getIntExtra(TransData.kHouseSource, -1);
		switch (houseSource) {
		case TransData.kHouseMyFavorite:
			houses = ZufangApplication.controller().getIUser()
					.getFavoriteHouseList();
			headerText.setText(getString(R.string.bn_text_my_favorite));
			break;
		case TransData.kHouseMyRecentContact:
			houses = ZufangApplication.controller().getIUser()
					.getContactHouseList();
			headerText.setText(getString(R.string.bn_text_recent_contact));
			break;
		case TransData.kHouseMyPublish:
			houses = ZufangApplication.controller().getIUser()
					.getPublishHouseList();
			headerText.setText(getString(R.string.bn_text_my_publish));
			break;
		default:
			// error
			break;
		}
	}

	private void getViews() {
		headerText = (TextView) findViewById(R.id.textHousesTitle);
		houseList = (ListView) findViewById(R.id.listHouses);
	}

	private void initViews() {
		// Empty header view; item positions are offset by one
		View header = new View(this);
		houseList.addHeaderView(header);

		listAdapter = new AdapterHouseItem(houses, this);
		houseList.setAdapter(listAdapter);
	}

	private void setListener() {
		findViewById(R.id.bnBack).setOnClickListener(this);
		houseList.setOnItemClickListener(this);
		houseList.setOnItemLongClickListener(this);

		houses.registerListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bnBack:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parentView, View itemView,
			int position, long id) {
		Intent intent = new Intent(this, ActivityHouseInfo.class);
		// Subtracts one for the empty header row, so position 1 is house 0 of the list.
		TransData.addHouseInfo(intent, houseSource, position - 1);
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parentView, View itemView,
			int position, long id) {
		// The dialog's click can only happen after this method returns, so destIndex is set before
		// it is read.
		showDialog(kDlgDelete);
		destIndex = position - 1;

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		case kDlgDelete:
			final Context dialogContext = new ContextThemeWrapper(this, android.R.style.Theme_Light);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					dialogContext);
			ArrayList<String> dlgSelectChoices = new ArrayList<String>();
			// The single action's label depends on the source. Anything other than favourites or
			// contacts is treated as published.
			if (houseSource == TransData.kHouseMyFavorite) {
				dlgSelectChoices.add("取消收藏");
			} else if (houseSource == TransData.kHouseMyRecentContact) {
				dlgSelectChoices.add("删除联系记录");
			} else {
				dlgSelectChoices.add("删除发布信息");
			}
			ArrayAdapter<String> dlgSelectAdapter = new ArrayAdapter<String>(
					dialogContext, android.R.layout.simple_list_item_1,
					dlgSelectChoices);
			// No item is preselected (-1); choosing the only item, index 0, removes the house at
			// destIndex, and the list listener then refreshes the adapter.
			builder.setSingleChoiceItems(dlgSelectAdapter, -1,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {						
							if (which == 0) {
								houses.remove(destIndex);
							}
							dialog.dismiss();
						}
					});
			dlg = builder.create();
			break;
		default:
			break;
		}

		return dlg;
	}

	@Override
	public void onListUpdate(int list_type) {
		listAdapter.notifyDataSetChanged();
	}

}
