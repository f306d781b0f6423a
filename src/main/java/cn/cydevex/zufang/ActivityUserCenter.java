/*
 * Registers for message-manager callbacks in onCreate and drops them in onDestroy. onResume sets
 * the login button text and the unread count each time the tab comes back, so a login made on the
 * login screen shows up on return. The favourite, contact and publish buttons all open
 * ActivityHouses and differ only in the house source extra.
 */
package cn.cydevex.zufang;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.cydevex.zufang.controller.IMessageManager;
import cn.cydevex.zufang.controller.IUser;
import cn.cydevex.zufang.model.ZufangApplication;

/**
 * The user tab: login, or the user's name; favourites, recent contacts, published houses and
 * messages with the unread count.
 */
public class ActivityUserCenter extends Activity implements View.OnClickListener,
		IMessageManager.Listener {
	/**
	 * Request code for the login screen. The button text is brought up to date in onResume, which
	 * runs when the screen returns.
	 */
	private static final int kRequestLogin = 13;

	private Button bnToLogin;
	private ViewWithCount bnMyMessage;
	private IUser user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_center);
		user = ZufangApplication.controller().getIUser();
		bnToLogin = (Button) findViewById(R.id.bnToLogin);
		bnMyMessage = (ViewWithCount) findViewById(R.id.bnMyMessage);
		bnMyMessage.setTitle(getString(R.string.bn_text_my_message));
		bnToLogin.setOnClickListener(this);
		bnMyMessage.setOnClickListener(this);
		findViewById(R.id.bnMyFavorite).setOnClickListener(this);
		findViewById(R.id.bnRecentContact).setOnClickListener(this);
		findViewById(R.id.bnMyPublish).setOnClickListener(this);
		user.getIMessageManager().registerListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (user.getLoginState() == IUser.STATE_HAS_LOGIN)
			bnToLogin.setText(user.name());
		else
			bnToLogin.setText(getString(R.string.bn_text_login2));
		// Also called by the message manager as a listener, so the count is updated both on resume
		// and whenever it changes.
		unreadMessageUpdate();
	}

	@Override
	protected void onDestroy() {
		user.getIMessageManager().unregisterListener(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bnToLogin:
			// A user who is already logged in gets nothing from this tap.
			if (user.getLoginState() != IUser.STATE_HAS_LOGIN)
				startActivityForResult(new Intent(this, ActivitySelectLoginWay.class), kRequestLogin);
			break;
		case R.id.bnMyFavorite:
			showHouses(TransData.kHouseMyFavorite);
			break;
		case R.id.bnRecentContact:
			showHouses(TransData.kHouseMyRecentContact);
			break;
		case R.id.bnMyPublish:
			user.refresh();
			showHouses(TransData.kHouseMyPublish);
			break;
		case R.id.bnMyMessage:
			startActivity(new Intent(this, ActivityMessages.class));
			break;
		}
	}

	private void showHouses(int houseSource) {
		Intent intent = new Intent(this, ActivityHouses.class);
		intent.putExtra(TransData.kHouseSource, houseSource);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Back is handed to ActivityMain rather than finishing this tab.
		ActivityMain.backPressed();
	}

	/**
	 * Only the unread count is shown here, so changes to the groups need no work.
	 */
	@Override
	public void messageGroupsUpdate() {
	}

	@Override
	public void unreadMessageUpdate() {
		bnMyMessage.setCount(user.getIMessageManager().getUnreadMessageCount());
	}
}
