/* Stand-in de LauncherActivity (android-browser-helper), solo con lo que
 * Lanzador usa: abre la dirección del chat (meta-data DEFAULT_URL del
 * manifiesto) con CustomTabsIntent de androidx.browser y termina. */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;

public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldLaunchImmediately()) launchTwa();
    }

    protected boolean shouldLaunchImmediately() {
        return true;
    }

    protected void launchTwa() {
        try {
            String url = getPackageManager().getActivityInfo(getComponentName(),
                    PackageManager.GET_META_DATA).metaData
                    .getString("android.support.customtabs.trusted.DEFAULT_URL");
            // In this stub a plain Custom Tab is opened and the activity finishes at once; the
            // library's LauncherActivity instead launches a Trusted Web Activity.
            new CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        finish();
    }
}
