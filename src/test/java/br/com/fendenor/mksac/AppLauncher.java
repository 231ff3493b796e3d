package br.com.fendenor.mksac;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import br.com.fendenor.mksac.activity.MainActivity;
import br.com.fendenor.mksac.helper.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app, with Robolectric as its host: MainActivity with the launch extras of
 * -Dextras=key=value,... (and, with -Dtoken=..., that access token stored as if logged in), against
 * the server that the app's settings point at; prints the URL that the WebView loaded. Not a test:
 * run it with mvn -B -q test -Dtest=AppLauncher (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        // Stored before launch so MainActivity starts already logged in.
        if (System.getProperty("token") != null) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(Preferences.TOKEN_ACESSO, System.getProperty("token")).commit();
        }
        Intent intent = new Intent(app, MainActivity.class);
        // -Dextras=a=1,b=x=y gives a=1 and b=x=y: split at the first =. Pairs without =, including
        // the empty default, are skipped.
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (pair.contains("=")) {
                intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // 50 rounds of idle plus 20 ms give background work about a second to post its results to
        // the main thread.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("WebView: " + shadowOf((WebView) activity.findViewById(R.id.conteudo_wbv)).getLastLoadedUrl());
        // Drains every started activity but prints only ACTION_VIEW ones.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(started.getAction())) {
                System.out.println("Browser: " + started.getDataString());
            }
        }
    }
}
