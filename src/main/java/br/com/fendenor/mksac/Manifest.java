/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package br.com.fendenor.mksac;

public final class Manifest {
    public static final class permission {

        public static final String C2D_MESSAGE = "br.com.fendenor.mksac.supernet.gcm.permission.C2D_MESSAGE";
    }
}
