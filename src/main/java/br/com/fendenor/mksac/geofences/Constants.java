package br.com.fendenor.mksac.geofences;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

public final class Constants {

	/** Zonas WIFI por ID, carregadas do servidor por WebrunConnector.obterZonaWIFI. */
	public static final HashMap<String, LatLng> ZONAS_WIFI = new HashMap<>();

	/**
	 * Radius given to every geofence built from these zones.
	 */
	public static final float GEOFENCE_RADIUS_IN_METERS = 100;

	private Constants() {}
}
