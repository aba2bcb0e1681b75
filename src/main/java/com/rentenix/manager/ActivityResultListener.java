package com.rentenix.manager;

import android.content.Intent;

/**
 * Hears the result of an Activity that GameActivity started for a result; registered through
 * GameActivity.setListener.
 */
public interface ActivityResultListener {

	void onActivityResult(int requestCode, int resultCode, Intent data);
}
