/*
 * A list footer that hides by shifting its content up by its own measured height and shows again
 * by clearing that padding.
 */
package cn.cydevex.zufang;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import cn.cydevex.ui.UiUtil;

public class ViewListFooter extends LinearLayout{
	private int	height;
	
	public ViewListFooter(Context context) {
		super(context);
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater)context.getSystemService(infService);
		li.inflate(R.layout.view_list_footer_get_more, this, true);
		UiUtil.measureView(this);
		height = this.getMeasuredHeight();
	}
	
	public	void	setStateHide(){
		// For a measured height of 80 px the top padding becomes -80, which moves all the content
		// out of view.
		this.setPadding(0, height*(-1), 0, 0);
	}
	
	public	void	setStateShow(){
		this.setPadding(0, 0, 0, 0);
	}
}
