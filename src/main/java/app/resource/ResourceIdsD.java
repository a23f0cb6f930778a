/*
 * Exposes one fixed integer resource identifier as a shared constant.
 */
package app.resource;

public final class ResourceIdsD {
    public static final int resourceId = 2131165297;
}
