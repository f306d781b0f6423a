/*
 * Touch handling drives four states: DONE; PULL while pulled less than the header height; RELEASE
 * once pulled past it; and REFRESHING after release, during which touches go straight to the
 * ListView. The header's top padding follows the pull, starting at minus its height so it stays
 * hidden. The header listener is called once per state change.
 */
package cn.cydevex.zufang.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import cn.cydevex.ui.UiUtil;

/**
 * A list with a pull-to-refresh header: pulled down from its top past the header's height it
 * refreshes on release, and onRefreshComplete hides the header again.
 */
public class RefreshList extends ListView {
	public interface ListHeaderViewListener {
		void OnPushToRefresh(boolean isBack);

		void OnReleaseToRefresh();

		void OnRefreshing();

		void OnRefreshComplete();
	}

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int STATE_DONE = 0, STATE_PULL = 1, STATE_RELEASE = 2, STATE_REFRESHING = 3;

	private View m_header;
	private ListHeaderViewListener m_header_listener;
	private OnRefreshListener m_refresh_listener;
	private int m_header_height;
	private int m_state = STATE_DONE;
	private float m_start_y = -1;

	public RefreshList(Context context) {
		super(context);
	}

	public RefreshList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHeaderView(View header, ListHeaderViewListener listener) {
		m_header = header;
		m_header_listener = listener;
		UiUtil.measureView(header);
		m_header_height = header.getMeasuredHeight();
		// A negative top padding equal to the measured height hides the header above the first
		// row; the header has to be measured first because it has not been laid out yet.
		header.setPadding(0, -m_header_height, 0, 0);
		addHeaderView(header, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		m_refresh_listener = listener;
	}

	public void onRefreshComplete() {
		if (m_header == null)
			return;
		m_state = STATE_DONE;
		m_header.setPadding(0, -m_header_height, 0, 0);
		m_header_listener.OnRefreshComplete();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (m_header != null && m_state != STATE_REFRESHING) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// -1 marks that no pull has started; a pull counts only when the list is scrolled
				// to its top.
				m_start_y = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// A move that reaches the top in the middle of a gesture starts the pull from that
				// point.
				if (m_start_y < 0 && getFirstVisiblePosition() == 0)
					m_start_y = ev.getY();
				if (m_start_y >= 0) {
					// The pull is half the finger distance: a 200px drag with a 60px header gives
					// pull 100, which is past the header, so the state becomes RELEASE.
					int pull = (int) (ev.getY() - m_start_y) / 2;
					if (pull > m_header_height) {
						if (m_state != STATE_RELEASE) {
							m_state = STATE_RELEASE;
							m_header_listener.OnReleaseToRefresh();
						}
					} else if (pull > 0) {
						if (m_state != STATE_PULL) {
							// The flag tells the header whether the finger came back up from
							// RELEASE.
							m_header_listener.OnPushToRefresh(m_state == STATE_RELEASE);
							m_state = STATE_PULL;
						}
					} else {
						m_state = STATE_DONE;
					}
					m_header.setPadding(0, Math.max(pull, 0) - m_header_height, 0, 0);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				m_start_y = -1;
				// Only a release past the header's height refreshes: the header is shown fully
				// with zero padding and the refresh listener runs. Any shorter release hides the
				// header again through onRefreshComplete.
				if (m_state == STATE_RELEASE) {
					m_state = STATE_REFRESHING;
					m_header.setPadding(0, 0, 0, 0);
					m_header_listener.OnRefreshing();
					if (m_refresh_listener != null)
						m_refresh_listener.onRefresh();
				} else {
					onRefreshComplete();
				}
				break;
			}
		}
		return super.onTouchEvent(ev);
	}
}
