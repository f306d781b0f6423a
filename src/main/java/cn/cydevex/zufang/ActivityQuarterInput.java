/*
 * Lets the user pick a quarter name from suggestions, or add a new one, and returns the name to
 * the caller under kQuarterName. On open, nearby names are requested from the coordinate manager;
 * typing two or more characters replaces that with a similar-name query. Each query's id is
 * stored, and onQuerySucc accepts only a reply whose id matches, so replies to earlier queries are
 * dropped. Tapping a row returns that name, and the add button opens ActivityAddQuarter and passes
 * its OK result back unchanged.
 */
package cn.cydevex.zufang;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.zufang.controller.ICoordinateManager;
import cn.cydevex.zufang.model.ZufangApplication;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ActivityQuarterInput extends Activity implements
		AdapterView.OnItemClickListener, ICoordinateManager.Listener {
	private LayoutInflater li;
	private ListView listQuarter;
	private ArrayList<String> quarters;
	private ListAdapter adapter;
	private EditText editQuarter;
	private View bnAddNewQuarter;
	private ICoordinateManager queryMgr;
	/**
	 * Id of the latest query; it is replaced on each new query, so only that query's reply fills
	 * the list.
	 */
	private int m_coordinate_query_id;
	public static final String kQuarterName = "quarter_name";
	
	private static final int kRequestAddQuarter = 13;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_quarter_input);
		li = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		queryMgr = ZufangApplication.controller().getICoordinateManager();
		// The listener is registered before the first query is sent, so its reply can be delivered
		// here.
		queryMgr.registerListener(this);
		m_coordinate_query_id = queryMgr.queryNearby();
		quarters = new ArrayList<String>();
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

	private void getViews() {
		listQuarter = (ListView) findViewById(R.id.listQuarters);
		editQuarter = (EditText) findViewById(R.id.editQuarter);
		bnAddNewQuarter = findViewById(R.id.bnAddQuarter);
	}

	private void initViews() {
		adapter = new ListAdapter();
		listQuarter.setAdapter(adapter);

		bnAddNewQuarter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityQuarterInput.this,
						ActivityAddQuarter.class);
				// The add screen starts with whatever text has been typed so far.
				intent.putExtra(kQuarterName, editQuarter.getText().toString());
				startActivityForResult(intent, kRequestAddQuarter);
			}
		});

		editQuarter.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shorter input leaves the list as it is; for example, "a" keeps the current
				// names, while "ab" clears them and requests names similar to "ab".
				if (s.length() >= 2) {
					quarters.clear();
					adapter.notifyDataSetChanged();

					m_coordinate_query_id = queryMgr
							.querySimilarDistrict(s.toString());
				}
			}
		});

		listQuarter.setOnItemClickListener(this);

		findViewById(R.id.bnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		queryMgr.unregisterListener(this);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent data = new Intent();
		// The tapped name becomes the result, and the screen closes.
		data.putExtra(ActivityQuarterInput.kQuarterName, quarters.get(position));
		setResult(RESULT_OK, data);
		finish();

	}

	@Override
	public void onQuerySucc(int query_id, String[] result) {
		if (m_coordinate_query_id == query_id) {
			quarters.clear();
			// The reply replaces the whole list, so an empty array leaves the list empty.
			for (int i = 0; i != result.length; ++i) {
				quarters.add(result[i]);
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only an OK from the add screen is passed back; a cancel keeps this screen open.
		if (resultCode == RESULT_OK && requestCode == kRequestAddQuarter) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return quarters.size();
		}

		@Override
		public Object getItem(int position) {
			return quarters.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are not used, and every row reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View currentView, ViewGroup parent) {
			if (currentView == null) {
				// Rows reuse the search-history item layout and show the name in its itemText
				// view.
				currentView = li.inflate(
						R.layout.view_search_history_item, null, false);
			}

			((TextView) currentView.findViewById(R.id.itemText))
					.setText(quarters.get(position));

			return currentView;
		}
	}
}
