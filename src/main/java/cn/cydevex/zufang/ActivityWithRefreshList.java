/*
 * A subclass calls initRefreshList after setContentView. That call wires the header, the clickable
 * footer and an adapter that reads the querier, and it registers for the querier's callbacks.
 * doRefresh, getMore and a pull each hide the error row and ask the querier. onQueryFinish then
 * ends the pull and the dialog, redraws the list, updates the footer, and sets the error row to
 * failed, failed-more or empty. The error type stored with the row decides what a tap on it
 * retries.
 */
package cn.cydevex.zufang;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.cydevex.zufang.controller.IHouseQuerier;
import cn.cydevex.zufang.ui.RefreshList;
import cn.cydevex.zufang.ui.RefreshListHeadView;

/**
 * Base of the screens that list a querier's houses: a pull-to-refresh list with a "get more"
 * footer while the querier has more, and an error row that retries when tapped. The layout holds
 * listHouses and bnErrorMsg.
 */
public class ActivityWithRefreshList extends Activity implements IHouseQuerier.Listener,
		AdapterView.OnItemClickListener, RefreshList.OnRefreshListener {
	private static final int kErrorQueryNone = 1;
	private static final int kErrorQueryFail = 2;
	private static final int kErrorQueryMoreFail = 3;

	/**
	 * While true, a refresh shows no waiting dialog; it is cleared once the first query ends.
	 */
	protected boolean isSilence = true;

	private int houseSource;
	private IHouseQuerier querier;
	private RefreshList listHouses;
	private ViewListFooter footer;
	private AdapterHouseItem adapter;
	private TextView bnErrorMsg;
	/**
	 * Type of the error row now shown; read when the row is tapped.
	 */
	private int errorType;

	protected void initRefreshList(int houseSource, IHouseQuerier querier) {
		this.houseSource = houseSource;
		this.querier = querier;
		listHouses = (RefreshList) findViewById(R.id.listHouses);
		bnErrorMsg = (TextView) findViewById(R.id.bnErrorMsg);
		bnErrorMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onErrorMsgClick(errorType);
			}
		});

		RefreshListHeadView head = new RefreshListHeadView(this);
		listHouses.setHeaderView(head, head);
		footer = new ViewListFooter(this);
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMore();
			}
		});
		// The footer is not selectable, and it is added before setAdapter, which older ListView
		// versions require for footers.
		listHouses.addFooterView(footer, null, false);
		adapter = new AdapterHouseItem(querier, this);
		listHouses.setAdapter(adapter);
		updateFooter();
		listHouses.setOnItemClickListener(this);
		listHouses.setOnRefreshListener(this);
		querier.registerListener(this);
	}

	protected void doRefresh() {
		removeErrorMessage();
		// The first refresh is silent; after any query has finished, later refreshes show the
		// loading dialog.
		if (!isSilence)
			ActivityMain.showDlg("加载中");
		querier.query();
	}

	private void getMore() {
		removeErrorMessage();
		querier.queryMore();
	}

	@Override
	public void onRefresh() {
		removeErrorMessage();
		querier.query();
	}

	protected void setErrorMessage(String msg, int type) {
		errorType = type;
		bnErrorMsg.setText(msg);
		bnErrorMsg.setVisibility(View.VISIBLE);
	}

	protected void removeErrorMessage() {
		bnErrorMsg.setVisibility(View.GONE);
	}

	/**
	 * Retries the query that failed; false for an error type this class does not know.
	 */
	public boolean onErrorMsgClick(int type) {
		switch (type) {
		case kErrorQueryNone:
		case kErrorQueryFail:
			doRefresh();
			return true;
		case kErrorQueryMoreFail:
			getMore();
			return true;
		default:
			return false;
		}
	}

	private void updateFooter() {
		if (querier.hasMore())
			footer.setStateShow();
		else
			footer.setStateHide();
	}

	@Override
	public void onQueryFinish(boolean isQueryMore, boolean succ) {
		// The dialog is dismissed on every finish, even when this query showed none.
		isSilence = false;
		ActivityMain.dismissDlg();
		listHouses.onRefreshComplete();
		adapter.notifyDataSetChanged();
		updateFooter();
		// Failure wins over emptiness: a failed query with 0 houses shows the failure message, not
		// the empty one.
		if (!succ)
			setErrorMessage(getString(isQueryMore ? R.string.bn_error_msg_query_more_fail
					: R.string.bn_error_msg_query_fail), isQueryMore ? kErrorQueryMoreFail : kErrorQueryFail);
		else if (querier.size() == 0)
			setErrorMessage(getString(R.string.bn_error_msg_query_none), kErrorQueryNone);
		else
			removeErrorMessage();
	}

	@Override
	public void onHouseListUpdate() {
		adapter.notifyDataSetChanged();
		updateFooter();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions include the header rows, so with one header, position 3 is house 2. Taps on
		// the header or footer fall outside 0..size-1 and are ignored.
		int index = position - listHouses.getHeaderViewsCount();
		if (index < 0 || index >= querier.size())
			return;
		Intent intent = new Intent(this, ActivityHouseInfo.class);
		TransData.addHouseInfo(intent, houseSource, index);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// querier is null if initRefreshList never ran.
		if (querier != null)
			querier.unregisterListener(this);
		super.onDestroy();
	}
}
