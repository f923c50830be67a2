// Stand-in for the Dropbox Core SDK v1 (not the real library): the sign-in screen.
// There is no Dropbox web sign-in here: the user is taken as signing in and allowing the app at
// once, so the screen closes and the app that started it comes back to the front (its onResume).
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

public class AuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
