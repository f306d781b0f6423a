package cn.cydevex.zufang.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.zufang.R;

/**
 * Row with a title, a text and a flag view, inflated from its own layout into this view.
 */
public class TwoTextButton extends LinearLayout {
	private TextView viewTitle;
	private TextView viewText;
	private View viewFlag;
	
	public TwoTextButton(Context context) {
		super(context);
		init(context);
	}
	
	public TwoTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_two_text_button, this, true);
		viewTitle = (TextView) findViewById(R.id.twoTextBnTitle);
		viewText = (TextView) findViewById(R.id.twoTextBnText);
		viewFlag = findViewById(R.id.twoTextBnFlag);
	}
	
	public void setTitle(String title) {
		viewTitle.setText(title);
	}
	
	public void setText(String text) {
		viewText.setText(text);
	}
	
	/**
	 * Takes a View visibility constant such as VISIBLE or GONE.
	 */
	public void setFlagVisibility(int visibility) {
		viewFlag.setVisibility(visibility);
	}
}
