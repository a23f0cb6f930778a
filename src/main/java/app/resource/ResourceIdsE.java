/*
 * Exposes another fixed integer resource identifier as a shared constant.
 */
package app.resource;

public final class ResourceIdsE {
    /**
     * Compile-time constant, so referencing classes inline this value when compiled.
     */
    public static final int resourceId = 2131230907;
}
