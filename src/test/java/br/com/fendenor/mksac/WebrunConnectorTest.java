/*
 * Exercises WebrunConnector against the base class's server. It covers loading Wi-Fi zones into
 * the database, the static zone map and a geofence list; uploading a signature image; simple flow
 * posts; the call-me request with its toasts; and token handling. Each flow is checked through the
 * line the server recorded for it, which lists the flow, its fields by name and any file part with
 * its image size. Calls that answer on another thread are waited for with await.
 */
package br.com.fendenor.mksac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Base64;

import br.com.fendenor.mksac.geofences.Constants;
import br.com.fendenor.mksac.helper.DatabaseHelper;
import br.com.fendenor.mksac.helper.Preferences;
import br.com.fendenor.mksac.helper.WebrunConnector;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WebrunConnectorTest extends WebrunTestBase {

    @Test
    public void obterZonaWifiReplacesTheZoneList() throws Exception {
        DatabaseHelper db = new DatabaseHelper(context);
        // Old state is seeded first so the load must replace it rather than add to it: afterwards
        // exactly two rows and two map entries remain.
        db.insertZone("9", "http://velha", "velha", "", "", "VELHA", "", "", "");
        Constants.ZONAS_WIFI.put("9", new LatLng(0, 0));
        List<Geofence> geofences = new ArrayList<>();

        new WebrunConnector(context).obterZonaWIFI(geofences);
        // The load runs asynchronously, and the geofence list filling up is the sign that it has
        // finished.
        await(() -> !geofences.isEmpty());

        // Rows are read back ordered by id as text, which fixes which zone is first.
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT id, cod, ssid FROM zona ORDER BY id", null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("PROMO1", c.getString(1));
            c.moveToNext();
            assertEquals("SAC-WIFI", c.getString(2));
        }
        // The server's coordinates for zone 2 end up in the shared static map.
        assertEquals(new LatLng(-5.81, -35.20), Constants.ZONAS_WIFI.get("2"));
        assertEquals(2, Constants.ZONAS_WIFI.size());
        assertEquals(2, geofences.size());
        for (Geofence g : geofences) {
            // Every geofence uses the shared radius and fires both on entering and on leaving.
            assertEquals(Constants.GEOFENCE_RADIUS_IN_METERS, g.getRadius(), 0);
            assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT, g.getTransitionTypes());
        }
    }

    @Test
    public void aceiteUploadsTheRotatedSignature() throws Exception {
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // A 40x20 PNG is sent as a base64 data URL.
        String dataUrl = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);

        // With a known token the answer's contrato field echoes the contract sent.
        assertEquals("55", new WebrunConnector(context).aceite("token-ok", "55", dataUrl).get("contrato"));
        String line = received("WSSacContratosAceite3").get(0);
        assertTrue(line, line.startsWith("WSSacContratosAceite3 assinatura=data:image/png;base64,"));
        assertTrue(line, line.contains(" contrato=55 sys=MK0 token=token-ok [assinatura: "));
        // The 20x40 size shows the signature was rotated a quarter turn before upload.
        assertTrue(line, line.endsWith(", 20x40]"));
        // The private ass directory is empty afterwards, so any file written there has been
        // removed.
        assertEquals(0, context.getDir("ass", Context.MODE_PRIVATE).list().length);

        // A refused acceptance gives null instead of an answer.
        assertNull("a refused acceptance gives null", new WebrunConnector(context).aceite("token-desconhecido", "55", dataUrl));
    }

    @Test
    public void flowsArriveWithTheirFields() throws Exception {
        WebrunConnector connector = new WebrunConnector(context);
        // associaFace reports the outcome as a boolean; a null email yields false.
        assertTrue(connector.associaFace("Maria", "fb-token", "http://img", "42", "maria@exemplo.com"));
        assertEquals("WSSacAssociaFace email=maria@exemplo.com id_face=42 nome_facebook=Maria path_url_img=http://img"
                + " sys=MK0 token=token-ok token_facebook=fb-token", received("WSSacAssociaFace").get(0));
        assertFalse("a field left empty is refused", connector.associaFace("Maria", "fb-token", "http://img", "42", null));

        // These two calls return before their requests are made, so the test waits for both
        // recorded lines.
        connector.confirmarRecebimento("77");
        connector.entrouZonaInformarMK("PROMO1", "E");
        await(() -> !received("WSMobileGcmConfirma").isEmpty() && !received("WSSacAnunciosDivulgado").isEmpty());
        assertEquals("WSMobileGcmConfirma cd_evento=77 sys=MK0 token=token-ok", received("WSMobileGcmConfirma").get(0));
        assertEquals("WSSacAnunciosDivulgado cod=PROMO1 operacao=E sys=MK0 token=token-ok", received("WSSacAnunciosDivulgado").get(0));
    }

    @Test
    public void callMeToastsTheOutcome() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // callMeExecute reports through a toast on the given activity. Its request carries
        // sys=UR0, unlike the MK0 of the other flows.
        new WebrunConnector(context).callMeExecute(activity, "84999990000");
        await(() -> "Solicitação enviada com sucesso.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ura_inicia_ligacao_ligue_me_agora dst=84999990000 ordem_solicitacao=MKMOBILE sys=UR0",
                received("ura_inicia_ligacao_ligue_me_agora").get(0));

        // An empty phone number ends in the failure toast.
        new WebrunConnector(context).callMeExecute(activity, "");
        await(() -> "Falha ao tentar contactar a central.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void unknownTokenLogsOut() {
        WebrunConnector connector = new WebrunConnector(context);
        // The base class starts logged in; logOut clears the stored token.
        assertTrue(connector.isLogged());
        connector.logOut();
        assertFalse(connector.isLogged());
        assertNull(Preferences.getInstance(context).getTokenAcesso());

        // A token the server does not know makes the sync call return null and also clears the
        // stored token, which logs the user out.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(Preferences.TOKEN_ACESSO, "token-velho").commit();
        assertNull(new WebrunConnector(context).obterListaDeSinalWIFISync());
        assertNull(Preferences.getInstance(context).getTokenAcesso());
        assertFalse(new WebrunConnector(context).isLogged());
    }

    @Test
    public void noServerUrlSendsNothing() {
        // An empty server URL is answered locally with a message, and the server records no
        // request.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(Preferences.SERVER_URL, "").commit();
        String answer = new WebrunConnector(context).obterListaDeSinalWIFISync();
        assertTrue(answer, answer.contains("Servidor não configurado."));
        assertTrue(server.accepted.isEmpty());

        // The constructor that takes a URL and a token needs no context and talks to the URL it
        // was given.
        String zones = new WebrunConnector(base + "/webrun", "token-ok").obterListaDeSinalWIFISync();
        assertTrue("an instance without a context uses its own URL: " + zones, zones.contains("SAC-WIFI"));
    }
}
