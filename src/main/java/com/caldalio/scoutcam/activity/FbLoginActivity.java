/*
 * Shows fb_login_activity inside the base record-panel wrapper, because it keeps the default
 * isRecordMenuAvailable.
 */
package com.caldalio.scoutcam.activity;

import android.os.Bundle;

import com.caldalio.scoutcam.R;

public class FbLoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fb_login_activity);
    }
}
