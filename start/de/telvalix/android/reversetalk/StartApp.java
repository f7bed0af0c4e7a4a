/*
 * Boots the app the way a launcher tap would and dumps its first screen as text. External storage
 * is marked mounted and every content provider in the manifest is created first, so code run while
 * the launcher activity starts finds both ready. The activity is then driven through its startup
 * lifecycle and queued main-thread work is drained before print walks the window's view tree.
 */
package de.telvalix.android.reversetalk;

import android.app.Activity;
import android.content.Context;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric, its host here, from its launcher intent, and prints what the
 * first screen shows. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // What the system does on a phone before an app starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        for (ProviderInfo provider : pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Passing the manifest entry sets the provider up with its declared authority and
            // other attributes, not just a bare instance of the class.
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }

        Intent launch = pm.getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start, postCreate and resume and makes the activity visible, so its
        // views are attached and laid out before they are read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs tasks posted to the main thread during startup, so views they fill in or reveal
        // show up in the dump.
        ShadowLooper.idleMainLooper();

        System.out.println("Started " + launcher.getSimpleName() + ". The screen shows:");
        print(activity.getWindow().getDecorView());
    }

    /**
     * Recursive: a view that is not shown is skipped with its whole subtree, groups print nothing
     * themselves, and each visible leaf prints one line, e.g. a TextView with id title showing Hi
     * gives "  TextView title: Hi".
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        } else {
            String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
            String text = view instanceof TextView ? ": " + ((TextView) view).getText() : "";
            System.out.println("  " + view.getClass().getSimpleName() + id + text);
        }
    }
}
