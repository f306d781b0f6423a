/*
 * Each button passes its type to a LoginHelper bound to this activity, and the helper reports back
 * through onLoginResult. On success the activity sets RESULT_OK and closes. On failure it stays
 * open so that another way can be tried.
 */
package cn.cydevex.zufang;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Offers Sina and Tencent sign-in; the result is RESULT_OK only after a login.
 */
public class ActivitySelectLoginWay extends Activity implements View.OnClickListener,
		LoginHelper.OnLoginListener {
	private LoginHelper loginHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_login_way);
		loginHelper = new LoginHelper(this, this);
		findViewById(R.id.bnSinaLogin).setOnClickListener(this);
		findViewById(R.id.bnTencentLogin).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bnSinaLogin:
			loginHelper.login(LoginHelper.LoginType.SINA);
			break;
		case R.id.bnTencentLogin:
			loginHelper.login(LoginHelper.LoginType.TENCENT);
			break;
		}
	}

	@Override
	public void onLoginResult(boolean result, LoginHelper.LoginType type) {
		if (result) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
