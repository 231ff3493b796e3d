/*
 * Checks MainActivity's start-up under Robolectric: WebView settings, the page chosen from launch
 * extras, the permission request, first-launch flags and the shortcut, GCM registration, the
 * announcement request, hotspot auto-login and the location client. Results produced on background
 * threads are waited for with await instead of asserted at once. Server calls are checked through
 * the lines the base class records. Zone data for auto-login is written straight through
 * DatabaseHelper before the activity starts.
 */
package br.com.fendenor.mksac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import br.com.fendenor.mksac.activity.MainActivity;
import br.com.fendenor.mksac.gcm.MKGcmListenerService;
import br.com.fendenor.mksac.helper.DatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowActivity;

public class MainActivityTest extends WebrunTestBase {

    /**
     * The five permissions the activity must ask for on launch; the auto-login test grants all of
     * them before launching.
     */
    private static final String[] PERMISSIONS = {"android.permission.READ_PHONE_STATE", "android.permission.CAMERA",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    @Test
    public void launchWithoutExtrasShowsIndexAndRegisters() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.conteudo_wbv);
        WebSettings settings = webView.getSettings();

        // The action bar is hidden, and the WebView gets JavaScript, DOM storage, file access and
        // a WebViewClient, which keeps page loads inside the WebView.
        assertFalse(activity.getActionBar().isShowing());
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.getAllowFileAccess());
        assertNotNull(shadowOf(webView).getWebViewClient());
        // With no extras the start page is index.html.
        assertEquals(HTMLS + "index.html", shadowOf(webView).getLastLoadedUrl());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // containsAll lets the request include more permissions than these five.
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(PERMISSIONS)));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertTrue(prefs.getBoolean("isAppInstalled", false));
        // The GCM token and the WSSacAnuncios call both come from background threads, hence the
        // waits. The call carries sys=MK0 and the logged-in token.
        await(() -> prefs.getString(MKGcmListenerService.GCM_TOKEN, null) != null);
        await(() -> !received("WSSacAnuncios").isEmpty());
        assertEquals("WSSacAnuncios sys=MK0 token=token-ok", received("WSSacAnuncios").get(0));
    }

    /**
     * Starts a fresh activity with the intent and returns the URL its WebView loaded.
     */
    private static String loadedUrl(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return shadowOf((WebView) activity.findViewById(R.id.conteudo_wbv)).getLastLoadedUrl();
    }

    @Test
    public void launchExtrasRouteToTheirPages() {
        // Each extra picks a page and builds its query string. Values are URL-encoded, so a colon
        // and slashes become %3A and %2F and a space becomes %20. Some extras are renamed, such as
        // cd_os to cd and cd_integracao to tipo.
        assertEquals(HTMLS + "notificacao.html", loadedUrl(launch(MainActivity.NOTIFICACAO_KEY, "5")));
        // A zone with auto_login N only opens conectar.html for its ID.
        assertEquals(HTMLS + "conectar.html?id=7", loadedUrl(launch(MainActivity.MAPA_ZONA, "1", "ID", "7", "auto_login", "N")));
        assertEquals(HTMLS + "promocao.html?link=http%3A%2F%2Fpromo&cod=PROMO1",
                loadedUrl(launch(MainActivity.PROMOCAO, "1", "linkPromocao", "http://promo", "cod", "PROMO1")));
        assertEquals(HTMLS + "avaliar.html?cd=OS9&tipo=INT3&msg=Como%20foi%3F",
                loadedUrl(launch(MainActivity.AVALIAR, "1", "cd_os", "OS9", "cd_integracao", "INT3", "mensagem", "Como foi?")));
        assertEquals(HTMLS + "login.html?fbCallbackFunction=cb&id=10&email=a%40b.c&fbToken=tk&fbName=Ana&fbImgUrl=img",
                loadedUrl(launch("fbCallbackFunction", "cb", "id", "10", "email", "a@b.c", "fbToken", "tk", "fbName", "Ana", "fbImgUrl", "img")));
    }

    @Test
    public void autoLoginJoinsTheHotspotAndOpensTheSite() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // The zone row must exist before launch because the activity finds it by cod. Its hotspot
        // address points at the local server's port, so the login request is recorded.
        new DatabaseHelper(context).insertZone("2", "", "", "S", "SAC-WIFI", "HOT2", "hs-2", "localhost:" + server.port(), "exemplo.com");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                launch(MainActivity.MAPA_ZONA, "1", "ID", "2", "cod", "HOT2", "auto_login", "S", "site_inicial", "exemplo.com")).setup().get();

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // getLastEnabledNetwork gives the id of the network the app enabled; that network's stored
        // SSID must carry the surrounding quotes.
        int network = shadowOf(wifi).getLastEnabledNetwork().first;
        assertEquals("\"SAC-WIFI\"", shadowOf(wifi).getWifiConfiguration(network).SSID);
        // The login POST runs on its own thread; the recorded line shows the hotspot token sent as
        // a form field.
        await(() -> !received("login").isEmpty());
        assertEquals("login token=hs-2", received("login").get(0));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://exemplo.com", browser.getDataString());
    }

    @Test
    public void startAndStopConnectTheLocationClient() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Under Robolectric the location client fails to connect, so the failure log shows that
        // start reached connect. The activity is then stopped and destroyed, which also runs stop.
        await(() -> ShadowLog.getLogsForTag("JavascriptBridge").stream().anyMatch(l -> l.msg.startsWith("GoogleApiClient falhou")));
        controller.pause().stop().destroy();
    }

    @Test
    public void firstLaunchAsksForTheShortcutOnce() {
        // Both launches share the same preferences, so only the first one sends the shortcut
        // broadcast.
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();
        List<Intent> shortcuts = new ArrayList<>();
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Only install-shortcut broadcasts are counted; any other broadcast is ignored.
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(broadcast.getAction())) {
                shortcuts.add(broadcast);
            }
        }
        assertEquals(1, shortcuts.size());
        // The shortcut is named SAC, and its icon points at brand_icon by resource name.
        assertEquals("SAC", shortcuts.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = shortcuts.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(context.getResources().getResourceName(R.drawable.brand_icon), icon.resourceName);
    }
}
