/*
 * Launcher screen that shows the section and item named in a deep link. It does this on first
 * creation and again for each new intent sent to the running instance.
 */
package com.obvizo.v2.core.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.obvizo.clubedocupom.R;

/**
 * The launcher screen. Opened with a link such as "clubedocupom://#!section=12&item=34", it shows
 * that section and item under the app icon.
 */
public class SplashscreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
        showLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest link rather than the one that launched the
        // activity.
        setIntent(intent);
        showLink(intent);
    }

    private void showLink(Intent intent) {
        Uri link = intent.getData();
        String fragment = link == null ? null : link.getFragment();
        if (fragment != null && fragment.startsWith("!")) {
            // Prefixing "?" lets Uri parse the fragment after "!" as a query string. A fragment
            // without "!" leaves the text view unchanged.
            Uri query = Uri.parse("?" + fragment.substring(1));
            ((TextView) findViewById(R.id.link)).setText(getString(R.string.link,
                    query.getQueryParameter("section"), query.getQueryParameter("item")));
        }
    }
}
