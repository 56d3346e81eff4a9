/*
 * Welcome screen whose two buttons open NewLoginActivity and NewRegActivity. Pressing back does
 * not leave at once: onKeyDown shows a confirm dialog, and confirming calls myExit, which
 * broadcasts the "ExitApp" action and then finishes this screen.
 */
package com.solravik.newpms.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.solravik.newpms.R;
import com.solravik.newpms.util.LogUtil;

/**
 * 新欢迎界面
 * 
 *
 */
public class NewIndexActivity extends BaseActivity {

	private String TAG = "NewIndexActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_index);
		LogUtil.d(TAG, "start");
		init();
	}

	private void init() {
		Button btnLogin = (Button) findViewById(R.id.btn_index_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent;
				intent = new Intent(NewIndexActivity.this, NewLoginActivity.class);
				startActivity(intent);
			}
		});
		
		Button btnReg = (Button) findViewById(R.id.btn_index_reg);
		btnReg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent;
				intent = new Intent(NewIndexActivity.this, NewRegActivity.class);
				startActivity(intent);
			}
		});
	}

	public void myExit() {
		Intent intent = new Intent();
		// The broadcast is sent before finish, so receivers registered for the "ExitApp" action
		// are notified as this screen closes.
		intent.setAction("ExitApp");
		sendBroadcast(intent);
		super.finish();
	}

	public void exitDialog(Context ctx, String msg, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setMessage(
				msg);
		builder.setTitle(title);
		// The positive button is labelled cancel and has no listener, so it only dismisses. The
		// negative button, labelled sure, runs myExit.
		builder.setPositiveButton(getString(R.string.cancel), null);
		builder.setNegativeButton(getString(R.string.sure),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						myExit();
					}
				});
		builder.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue;
		Log.i(TAG + "_home_out", keyCode + "");
		// For back, super.onKeyDown is skipped and false is returned after showing the dialog, so
		// the default back handling is not started. All other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				exitDialog(NewIndexActivity.this, getString(R.string.exit_msg),
						getString(R.string.info));
			} catch (Exception e) {
				Log.e(TAG + "_exit", e.toString());
			}
			returnValue = false;
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}

}
