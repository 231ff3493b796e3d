/*
 * Drives MainActivity under Robolectric to check how it handles results returned by other
 * activities and how it handles the back key. Each case is judged by the last script the WebView
 * evaluated or by the activity's state. Every test launches the activity with extras, fakes a
 * result for one request code through deliver, and compares the page call that follows. The photo
 * and selfie cases write real JPEG files with a chosen EXIF orientation. The selfie case also
 * checks what the server recorded through received.
 */
package br.com.fendenor.mksac;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Looper;
import android.webkit.WebView;

import br.com.fendenor.mksac.activity.MainActivity;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Results that other activities hand back to MainActivity, and the back key. */
public class ActivityResultsTest extends WebrunTestBase {

    /**
     * Extras are given as alternating keys and values; setup takes the activity through its
     * start-up lifecycle.
     */
    private MainActivity start(String... extras) {
        return Robolectric.buildActivity(MainActivity.class, launch(extras)).setup().get();
    }

    /**
     * receiveResult only matches a result to an intent the activity actually started, so a dummy
     * request with the same code is started first. Idling the main looper then runs posted UI
     * work, such as the Runnable from callJavaScript.
     */
    private static void deliver(MainActivity activity, int requestCode, int resultCode, Intent data) {
        Intent request = new Intent("request." + requestCode);
        activity.startActivityForResult(request, requestCode);
        shadowOf(activity).receiveResult(request, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Null until the activity has evaluated a script.
     */
    private static String lastScript(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.conteudo_wbv)).getLastEvaluatedJavascript();
    }

    /**
     * Writes a 40x20 black JPEG stamped with the given EXIF orientation, so a test can tell from
     * the uploaded size whether the app rotated the image.
     */
    private File jpeg(int orientation) throws Exception {
        File file = tmp.newFile();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    @Test
    public void photoIsCopiedIntoPrivateStorageAndSentToThePage() throws Exception {
        MainActivity activity = start();
        // A photo path that points at no file must produce no page call at all, even with
        // RESULT_OK.
        activity.setmCurrentPhotoPath(new File(tmp.getRoot(), "faltando.jpg").getPath());
        deliver(activity, 100, RESULT_OK, null);
        assertNull(lastScript(activity));

        File photo = jpeg(ExifInterface.ORIENTATION_NORMAL);
        activity.setmCurrentPhotoPath(photo.getPath());
        deliver(activity, 100, RESULT_OK, new Intent());
        // The existing photo is moved, not copied: exactly one file appears in the private fotos
        // directory, its name follows the 1_ digits pattern, and the original is gone.
        File[] copies = context.getDir("fotos", Context.MODE_PRIVATE).listFiles();
        assertEquals(1, copies.length);
        assertTrue(copies[0].getName(), copies[0].getName().matches("1_\\d{8}_\\d{6}\\.jpg"));
        assertFalse(photo.exists());
        // JSON quoting turns each slash into \/, hence the replace on the expected path.
        assertEquals("atualizar(\"" + copies[0].getCanonicalPath().replace("/", "\\/") + "\",1)", lastScript(activity));
    }

    @Test
    public void selfieIsTurnedAndUploaded() throws Exception {
        MainActivity activity = start("token", "token-ok", "contrato", "77");
        // With a 90-degree orientation, the 40x20 image arrives as 20x40; that size suffix on the
        // received line shows the rotation was applied.
        activity.setmCurrentPhotoPath(jpeg(ExifInterface.ORIENTATION_ROTATE_90).getPath());
        deliver(activity, 555, RESULT_OK, null);
        // The upload runs off the main thread, so the test waits for the script instead of
        // asserting at once.
        await(() -> lastScript(activity) != null);
        assertEquals("verificarSelfie(\"{\\\"status\\\":\\\"sucesso\\\"}\",1)", lastScript(activity));
        String line = received("WSSacContratosAceiteSelfie").get(0);
        // The received line holds the flow name, the fields by name, and then the file part.
        // local_aceite is not a launch extra, so the app adds it.
        assertTrue(line, line.startsWith("WSSacContratosAceiteSelfie contrato=77 local_aceite=APPSAC token=token-ok [selfie: "));
        assertTrue(line, line.endsWith(", 20x40]"));

        // An unknown token makes the answer's status fall outside the accepted codes, and the page
        // receives null.
        MainActivity refused = start("token", "token-desconhecido", "contrato", "77");
        refused.setmCurrentPhotoPath(jpeg(ExifInterface.ORIENTATION_NORMAL).getPath());
        deliver(refused, 555, RESULT_OK, new Intent());
        await(() -> lastScript(refused) != null);
        assertEquals("a status not accepted gives null", "verificarSelfie(null,1)", lastScript(refused));

        // With no token or contract extras the page receives the string error, an outcome distinct
        // from a refused upload.
        MainActivity noExtras = start();
        noExtras.setmCurrentPhotoPath(jpeg(ExifInterface.ORIENTATION_NORMAL).getPath());
        deliver(noExtras, 555, RESULT_OK, null);
        await(() -> lastScript(noExtras) != null);
        assertEquals("verificarSelfie(\"error\",1)", lastScript(noExtras));
    }

    @Test
    public void cardScanReachesThePage() {
        MainActivity activity = start();
        Intent data = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("4111111111111111", 12, 2030, "123", null, null));
        deliver(activity, 1, RESULT_OK, data);
        // The card number is grouped in fours and the expiry is written as month/year, with the
        // slash escaped by JSON quoting.
        assertEquals("onScannerCartaoResult(\"VISA\",\"4111 1111 1111 1111\",\"12\\/2030\",\"123\")", lastScript(activity));
    }

    @Test
    public void qrScanReachesThePageAndOtherCodesGoToFacebook() {
        MainActivity activity = start();
        deliver(activity, 5009, RESULT_OK, new Intent().putExtra("scan_result", "exemplo.com!promo!\"a\""));
        assertEquals("onScanResult(\"http:\\/\\/exemplo.com\\/promo\\/\\\"a\\\"\")", lastScript(activity));

        // A cancelled result for a code that does not belong to the page must leave the activity
        // running.
        deliver(activity, 64206, RESULT_CANCELED, new Intent());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backKeyFollowsThePage() {
        MainActivity activity = start();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.conteudo_wbv));
        // With history behind a page such as avaliar.html, back goes back inside the WebView.
        webView.pushEntryToHistory(HTMLS + "index.html");
        webView.pushEntryToHistory(HTMLS + "avaliar.html?cd=1");
        activity.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());

        // On conectar.html, back loads main.html instead of going back, and the activity stays
        // open.
        webView.pushEntryToHistory(HTMLS + "conectar.html?length=1");
        activity.onBackPressed();
        assertEquals(HTMLS + "main.html", webView.getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        // Back on main.html closes the activity, and so does back with an empty history.
        webView.pushEntryToHistory(HTMLS + "main.html");
        activity.onBackPressed();
        assertTrue("main page finishes", activity.isFinishing());

        MainActivity fresh = start();
        fresh.onBackPressed();
        assertTrue("no history finishes", fresh.isFinishing());
    }
}
