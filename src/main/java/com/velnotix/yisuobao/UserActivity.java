/*
 * Account screen that shows the stored username and launches the password and mobile-number change
 * screens for a result. It hides the mobile row unless the stored region code is "86". Logout is
 * sent as an HTTP request, and its callback finishes this screen with HomeActivity.RESULT_LOGOUT.
 * A successful change screen brings back a short confirmation snackbar.
 */
package com.velnotix.yisuobao;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.velnotix.elocsdk.KVData;
import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.network.request.RequestUserLogout;

public class UserActivity extends BaseActivity
	implements View.OnClickListener, HttpTask.Callback
{

	/**
	 * These codes serve both startActivityForResult and HTTP callbacks, and their values are
	 * distinct so the two paths never collide.
	 */
	private static final int
		REQUEST_LOGOUT = 1,
		REQUEST_CHANGE_PASSWORD = 2,
		REQUEST_CHANGE_PHONE = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user);
		((TextView) findViewById(R.id.user_username)).setText(KVData.getString("username", null));
		// Comparing from the literal side means a missing region code counts as not "86", so the
		// row and its divider are hidden.
		if (!"86".equals(KVData.getString("region_code", null))) {
			findViewById(R.id.user_change_mobile_number_layout).setVisibility(View.GONE);
			findViewById(R.id.user_change_mobile_number_divider).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
			case R.id.title_bar_left:
				onBackPressed();
				break;
			case R.id.user_change_password_layout:
				startActivityForResult(new Intent(this, ChangePasswordActivity.class), REQUEST_CHANGE_PASSWORD);
				break;
			case R.id.user_change_mobile_number_layout:
				startActivityForResult(new Intent(this, ChangeMobileActivity.class), REQUEST_CHANGE_PHONE);
				break;
			case R.id.user_logout:
				network(new RequestUserLogout(), REQUEST_LOGOUT, v, getString(R.string.logout_network));
		}
	}

	private void network(HttpRequest request, int requestCode, View anchor, CharSequence text)
	{
		// The HttpTask reports back to call() with the given request code; here that is only
		// REQUEST_LOGOUT.
		new SyncHttpTask(
			this,
			new HttpTask(request, this, requestCode)
		).start(anchor, text);
	}

	@Override
	public void call(final int requestCode, int code, Object obj)
	{
		// setResult and finish act on the activity, so they are moved onto the UI thread with
		// runOnUiThread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// code and obj are not inspected, so the logout result is returned whatever the
				// request reported.
				if (requestCode == REQUEST_LOGOUT) {
					setResult(HomeActivity.RESULT_LOGOUT);
					finish();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			case REQUEST_CHANGE_PASSWORD: {
				if (resultCode == RESULT_OK) {
					View root = findViewById(R.id.user_username_layout);
					Snackbar.make(root, "修改成功", Snackbar.LENGTH_SHORT).show();
				}
				break;
			}
			case REQUEST_CHANGE_PHONE: {
				if (resultCode == RESULT_OK) {
					TextView tv = (TextView) findViewById(R.id.user_username);
					// The username is read from KVData again instead of being kept, so the label
					// shows what is stored now.
					tv.setText(KVData.getString("username", null));
					Snackbar.make(tv, "修改成功", Snackbar.LENGTH_SHORT).show();
				}
				break;
			}
			default:
				// Any other request codes are left to the base class.
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
