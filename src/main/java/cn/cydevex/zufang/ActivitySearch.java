/*
 * The activity switches between a condition panel and a result panel. Typing starts an
 * asynchronous district query whose id is kept, and onQuerySucc shows the names only for the
 * latest id. Clearing the text shows the history again. Choosing a name or pressing search sets
 * the keyword, clears the querier and refreshes the inherited house list.
 */
package cn.cydevex.zufang;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.cydevex.zufang.controller.ICoordinateManager;
import cn.cydevex.zufang.controller.ISearch;
import cn.cydevex.zufang.model.ZufangApplication;

/**
 * The search tab: a keyword with its history, or the districts whose names contain what is typed,
 * then the houses found, with their filter.
 */
public class ActivitySearch extends ActivityWithRefreshList implements View.OnClickListener,
		AdapterView.OnItemClickListener, ICoordinateManager.Listener {
	private ISearch search;
	private ICoordinateManager coordinateMgr;
	/**
	 * Id of the newest district query, compared in onQuerySucc; it is set to 0 when the box is
	 * emptied.
	 */
	private int districtQueryId;
	private View viewGroupCondition, viewGroupResult;
	private EditText editKeyWord;
	private TextView headerText;
	private ListView listHistory;
	private ArrayAdapter<String> historyAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		search = ZufangApplication.controller().getISearch();
		coordinateMgr = ZufangApplication.controller().getICoordinateManager();
		// Must run after setContentView, since initRefreshList looks up listHouses and bnErrorMsg
		// in this layout.
		super.initRefreshList(TransData.kHouseSearch, search.getHouseQuerier());

		viewGroupCondition = findViewById(R.id.viewGroupSearchCondition);
		viewGroupResult = findViewById(R.id.viewGroupSearchResult);
		editKeyWord = (EditText) findViewById(R.id.editSearchKeyWord);
		headerText = (TextView) findViewById(R.id.searchHeadertext);
		listHistory = (ListView) findViewById(R.id.listSearchHistoryAndResult);
		historyAdapter = new ArrayAdapter<String>(this, R.layout.view_search_history_item, R.id.itemText);
		listHistory.setAdapter(historyAdapter);
		showNames(search.getHistory());

		listHistory.setOnItemClickListener(this);
		findViewById(R.id.bnStartSearch).setOnClickListener(this);
		findViewById(R.id.bnSearchHeaderBack).setOnClickListener(this);
		findViewById(R.id.bnSearchHeaderFilter).setOnClickListener(this);
		editKeyWord.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String key = s.toString().trim();
				if (key.length() == 0) {
					districtQueryId = 0;
					showNames(search.getHistory());
				} else {
					districtQueryId = coordinateMgr.querySimilarDistrict(key);
				}
			}
		});
		coordinateMgr.registerListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes only while results are showing and the filter has changed, such as after
		// coming back from the filter screen opened by the filter button.
		if (viewGroupResult.getVisibility() == View.VISIBLE
				&& search.getHouseQuerier().getFilter().hasChange())
			doRefresh();
	}

	@Override
	protected void onDestroy() {
		// Stops the coordinate manager from calling back into this activity once it is gone.
		coordinateMgr.unregisterListener(this);
		super.onDestroy();
	}

	/**
	 * Replaces the whole list; an empty array leaves it empty.
	 */
	private void showNames(String[] names) {
		historyAdapter.clear();
		for (String name : names)
			historyAdapter.add(name);
	}

	private void doSearch(String keyword) {
		// Input that is only whitespace gets a short toast and changes nothing. Otherwise the
		// keyword is passed on as typed, and only the header shows it trimmed.
		if (keyword.trim().length() == 0) {
			Toast.makeText(this, "请输入关键字", Toast.LENGTH_SHORT).show();
			return;
		}
		search.setKeyword(keyword);
		headerText.setText(keyword.trim());
		viewGroupCondition.setVisibility(View.GONE);
		viewGroupResult.setVisibility(View.VISIBLE);
		// Empties the old results so that the new query starts from an empty list.
		search.getHouseQuerier().clear();
		doRefresh();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bnStartSearch:
			doSearch(editKeyWord.getText().toString());
			break;
		case R.id.bnSearchHeaderBack:
			viewGroupResult.setVisibility(View.GONE);
			viewGroupCondition.setVisibility(View.VISIBLE);
			showNames(search.getHistory());
			break;
		case R.id.bnSearchHeaderFilter:
			Intent intent = new Intent(this, ActivityHouseFilter.class);
			intent.putExtra(ActivityHouseFilter.FILTER_TYPE, ActivityHouseFilter.SEARCH_FILTER);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A tap in the history or district list starts a search with that name. Any other list,
		// which is the house list, goes to the base class, which opens the house.
		if (parent == listHistory) {
			doSearch(historyAdapter.getItem(position));
		} else {
			super.onItemClick(parent, view, position, id);
		}
	}

	@Override
	public void onQuerySucc(int id, String[] names) {
		if (id == districtQueryId)
			showNames(names);
	}

	@Override
	public void onBackPressed() {
		// Back first leaves the result panel; only from the condition panel does it go on to
		// ActivityMain.
		if (viewGroupResult.getVisibility() == View.VISIBLE)
			onClick(findViewById(R.id.bnSearchHeaderBack));
		else
			ActivityMain.backPressed();
	}
}
