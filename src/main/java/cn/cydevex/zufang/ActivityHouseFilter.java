/*
 * Opens the filter of one house querier for editing in ViewHouseFilter. The intent's filter type
 * picks the nearby, search or trace querier, and that querier's getFilter result is handed to the
 * view. OK and back both just close the screen, and back also sets RESULT_CANCELED.
 */
package cn.cydevex.zufang;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.cydevex.zufang.controller.IHouseFilter;
import cn.cydevex.zufang.model.ZufangApplication;

import com.umeng.analytics.MobclickAgent;

public class ActivityHouseFilter extends Activity implements View.OnClickListener {
	public static final int NEARBY_FILTER = 0;
	public static final int SEARCH_FILTER = 1;
	public static final int TRACE_FILTER = 2;
	
	/**
	 * Extra key read in onCreate; its value is expected to be one of the three constants above.
	 */
	public static final String FILTER_TYPE = "filter_types";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_house_filter);
		
		// With no extra, the nearby querier's filter is used.
		int filterType = getIntent().getIntExtra(FILTER_TYPE, NEARBY_FILTER);
		IHouseFilter filter = null;
		if (filterType == NEARBY_FILTER){
			filter = ZufangApplication.controller().getINearby().getHouseQuerier().getFilter();
		}
		else if (SEARCH_FILTER == filterType){
			filter = ZufangApplication.controller().getISearch().getHouseQuerier().getFilter();
		}
		else if (TRACE_FILTER == filterType){
			filter = ZufangApplication.controller().getITracer().getHouseQuerier().getFilter();
		}
		else {
			// Any other type shows a long toast and closes the screen.
			Toast toast = Toast.makeText(this, "一定是發生了什麼悲劇的事情！！！", Toast.LENGTH_LONG);
			toast.show();
			this.finish();
		}
		
		ViewHouseFilter viewHouseFilter = (ViewHouseFilter) this.findViewById(R.id.viewHouseFilter);
		viewHouseFilter.setFilter(filter);
		
		setListener();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void setListener(){
		View bnView = findViewById(R.id.bnFilterOK);
		bnView.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()){
		case R.id.bnFilterOK:
			// Closes without putting any data into a result intent.
			this.finish();
			break;
		}
	}
	
	@Override
	public void onBackPressed(){
		setResult(RESULT_CANCELED);
		finish();
	}
}
