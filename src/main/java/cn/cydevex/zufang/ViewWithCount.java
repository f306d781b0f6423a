/*
 * A layout inflated from XML with a title and a count badge. It takes an AttributeSet, so it can
 * be declared in layout files.
 */
package cn.cydevex.zufang;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewWithCount extends LinearLayout {

	public ViewWithCount(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_bn_with_count, this, true);
		textNewMessageCount = (TextView)findViewById(R.id.textCount);
		textBnTitle = (TextView)findViewById(R.id.textBnTitle);
	}
	
	public void setCount(Integer count){
		// A zero count hides the badge but keeps its space, since INVISIBLE is not GONE. count
		// must not be null, because it is unboxed here.
		if(count == 0){
			textNewMessageCount.setVisibility(View.INVISIBLE);
		}
		else{
			textNewMessageCount.setText(count.toString());
			textNewMessageCount.setVisibility(View.VISIBLE);
		}
	}
	
	public void setTitle(String title){
		textBnTitle.setText(title);
	}
	
	private TextView textNewMessageCount;
	private TextView textBnTitle;
}
