package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), which no reachable registry serves.
 * requestEach answers at once, one Permission a name, with what the device has granted: it does
 * not ask the user.
 */
public class RxPermissions {

	private final Activity activity;

	public RxPermissions(Activity activity) {
		this.activity = activity;
	}

	public Observable<Permission> requestEach(String... permissions) {
		List<Permission> answers = new ArrayList<Permission>();
		for (String p : permissions) {
			answers.add(new Permission(p, activity.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED));
		}
		return Observable.fromIterable(answers);
	}
}
