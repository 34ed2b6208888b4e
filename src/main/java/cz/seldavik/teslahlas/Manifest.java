/*
 * Holds the name of the app's INTERNAL permission as a constant.
 */
package cz.seldavik.teslahlas;

public final class Manifest {
    public static final class permission {
        public static final String INTERNAL =
                "cz.seldavik.teslahlas.INTERNAL";
    }
}
