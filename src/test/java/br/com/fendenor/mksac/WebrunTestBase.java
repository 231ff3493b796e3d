/*
 * Base for Robolectric tests of the app against a local HTTP server. Before each test it starts
 * the server on a free port with a temporary data file, writes one access token and two zones into
 * that file, and points the app's preferences at the server. After each test it stops the server.
 * Subclasses build launch intents with launch, pump the main looper with await until background
 * results arrive, and read back the server's recorded request lines with received.
 */
package br.com.fendenor.mksac;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import br.com.fendenor.mksac.activity.MainActivity;
import br.com.fendenor.mksac.helper.Preferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webrun.WebrunServer;

/** Starts the Webrun server stand-in on a free port and points the app's settings at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class WebrunTestBase {

    protected static final String HTMLS = "file:///android_asset/htmls/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Context context;
    protected WebrunServer server;
    protected String base;

    @Before
    public void startServer() throws IOException {
        context = RuntimeEnvironment.getApplication();
        Path data = tmp.newFile("webrun-data.txt").toPath();
        // Port 0 lets the system choose a free port. The data file is filled only after start
        // because zone 2's dns_hotspot needs that port; this works since the server rereads the
        // file on every request.
        server = WebrunServer.start(0, data);
        base = "http://localhost:" + server.port();
        // The server accepts zone 2's token_hotspot value as the token for its login flow.
        Files.write(data, ("token=token-ok\n"
                + "zone=ID=1|latitude=-5.79|longitude=-35.21|cod=PROMO1|link_anuncio=http://promo|msg_anuncio=Promoção\n"
                + "zone=ID=2|latitude=-5.81|longitude=-35.20|cod=HOT2|auto_login=S|ssid=SAC-WIFI|token_hotspot=hs-2"
                + "|dns_hotspot=localhost:" + server.port() + "|site_inicial=exemplo.com\n").getBytes(StandardCharsets.UTF_8));
        // commit writes synchronously, so the settings are in place before any test launches the
        // activity.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(Preferences.SERVER_URL, base + "/webrun/")
                .putString(Preferences.CALL_ME_SERVER_URL, base + "/callme")
                .putString(Preferences.TOKEN_ACESSO, "token-ok")
                .commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The intent that launches MainActivity with these extras, given as key, value, key, value... */
    protected Intent launch(String... extras) {
        Intent intent = new Intent(context, MainActivity.class);
        // Extras are read in pairs, so an odd count fails. For example, launch("a", "1", "b")
        // reaches i = 2 and indexes extras[3].
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    /** Runs the main looper until the condition holds, as the app's background work lands. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // The wait is capped at 10 seconds; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            // Runs the tasks queued on the main looper, then sleeps so the server and background
            // threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The request lines the stand-in accepted for the flow. */
    protected List<String> received(String flow) {
        List<String> lines = new ArrayList<>();
        // Iterating a synchronized list needs its lock, because the server's thread may add lines
        // meanwhile.
        synchronized (server.accepted) {
            for (String line : server.accepted) {
                // The trailing space keeps a flow from also matching longer names, such as
                // WSSacAnuncios and WSSacAnunciosDivulgado.
                if (line.startsWith(flow + " ")) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }
}
