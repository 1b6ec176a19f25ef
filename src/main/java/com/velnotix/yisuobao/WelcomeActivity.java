/*
 * Blank launch screen that does its work in two turns of the main message loop by posting itself
 * twice. The first turn initialises the SDK, marks initialized and posts again. The second opens
 * HomeActivity when the SDK reports a login, otherwise LoginActivity, and finishes. Pressing back
 * before then removes the pending post.
 */
package com.velnotix.yisuobao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.velnotix.elocsdk.ElocSDK;
import com.velnotix.elocsdk.network.HttpTask;

public class WelcomeActivity extends Activity
	implements Runnable, HttpTask.Callback
{

	private Handler handler = new Handler();
	private boolean initialized = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(new View(this));
		// Posting lets onCreate return and the empty view be set up before the SDK work runs.
		handler.post(this);
	}

	@Override
	public void onBackPressed()
	{
		// The handler is nulled only after its callbacks are removed, so a back press cancels the
		// pending run.
		if (handler != null) {
			handler.removeCallbacks(this);
			handler = null;
		}
		super.onBackPressed();
	}

	@Override
	public void run()
	{
		if (initialized) {
			startActivityForResult(new Intent(
				this, ElocSDK.INSTANCE.isLogin() ? HomeActivity.class : LoginActivity.class
			), 1);
			finish();
		} else {
			ElocSDK.INSTANCE.init(getApplicationContext());
			ElocSDK.INSTANCE.prepareUserOption("YOUR_APP_ID", "YOUR_APP_SECRET");
			ElocSDK.INSTANCE.checkOnline(null);
			// The flag is set before re-posting so the next run takes the navigation branch.
			initialized = true;
			handler.post(this);
		}
	}

	@Override
	public void call(int requestCode, int resultCode, Object data)
	{

	}
}
