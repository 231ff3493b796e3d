package br.com.fendenor.mksac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import br.com.fendenor.mksac.activity.MainActivity;
import br.com.fendenor.mksac.gcm.MKGcmListenerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class MainActivityTest extends WebrunTestBase {

    private static final String HTMLS = "file:///android_asset/htmls/";

    @Test
    public void launchWithoutExtrasShowsIndexAndRegisters() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.conteudo_wbv);
        WebSettings settings = webView.getSettings();

        assertFalse(activity.getActionBar().isShowing());
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.getAllowFileAccess());
        assertNotNull(shadowOf(webView).getWebViewClient());
        assertEquals(HTMLS + "index.html", shadowOf(webView).getLastLoadedUrl());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).containsAll(java.util.Arrays.asList(
                "android.permission.READ_PHONE_STATE", "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertTrue(prefs.getBoolean("isAppInstalled", false));
        await(() -> prefs.getString(MKGcmListenerService.GCM_TOKEN, null) != null);
        await(() -> !received("WSSacAnuncios").isEmpty());
        assertEquals("WSSacAnuncios sys=MK0 token=token-ok", received("WSSacAnuncios").get(0));
    }
}
