package cn.cydevex.zufang.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.zufang.R;

/**
 * Pull-to-refresh header that switches the arrow, tip and last-update text for each refresh state.
 */
public class RefreshListHeadView extends LinearLayout implements RefreshList.ListHeaderViewListener {
	private TextView tipsTextview;
	private TextView lastUpdatedTextView;
	private ImageView arrowImageView;

	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;

	public RefreshListHeadView(Context context) {
		super(context);
		init(context);
	}

	public RefreshListHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.refresh_listheadview, this, true);
		tipsTextview = (TextView) findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) findViewById(R.id.head_lastUpdatedTextView);
		arrowImageView = (ImageView) findViewById(R.id.head_arrowImageView);
		arrowImageView.setMinimumWidth(70);
		arrowImageView.setMinimumHeight(50);
		// Rotation about the arrow's centre; fill-after keeps the arrow turned once the animation
		// ends.
		animation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);

		reverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);

		tipsTextview.setText("下拉刷新");
		lastUpdatedTextView.setText("最后更新:无");
		// Cleared so the layout's onDraw is called, though it draws nothing.
		this.setWillNotDraw(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {

	}

	@Override
	public void OnPushToRefresh(boolean isBack) {
		tipsTextview.setVisibility(View.VISIBLE);
		lastUpdatedTextView.setVisibility(View.VISIBLE);
		arrowImageView.clearAnimation();
		arrowImageView.setVisibility(View.VISIBLE);

		// Only a drag back from the release point plays the reverse turn; a fresh pull just shows
		// the tip.
		if (isBack) {
			arrowImageView.clearAnimation();
			arrowImageView.startAnimation(reverseAnimation);
			tipsTextview.setText("下拉刷新");
		} else {
			tipsTextview.setText("下拉刷新");
		}
	}

	@Override
	public void OnReleaseToRefresh() {
		tipsTextview.setVisibility(VISIBLE);
		lastUpdatedTextView.setVisibility(VISIBLE);
		// Clearing first restarts the turn even if a previous animation is still held by
		// fill-after.
		arrowImageView.clearAnimation();
		arrowImageView.startAnimation(animation);
		tipsTextview.setText("松开刷新");
	}

	@Override
	public void OnRefreshing() {
		arrowImageView.clearAnimation();
		// The arrow is hidden while refreshing and shown again on the next pull.
		arrowImageView.setVisibility(View.GONE);
		tipsTextview.setText("正在刷新...");
		lastUpdatedTextView.setVisibility(View.VISIBLE);
	}

	@Override
	public void OnRefreshComplete() {
		arrowImageView.clearAnimation();
		tipsTextview.setText("下拉刷新");
		lastUpdatedTextView.setVisibility(VISIBLE);

		// Uses 24-hour time with seconds, e.g. 14:05:09, and drops the date.
		String lastUpdated = "最后更新:  " + DateFormat.format("kk:mm:ss", System.currentTimeMillis()).toString();
		lastUpdatedTextView.setText(lastUpdated);
	}

}
