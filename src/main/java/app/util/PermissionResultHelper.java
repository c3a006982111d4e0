/*
 * Holds a dispatch method whose empty body never calls the listener it is given.
 */
package app.util;

public final class PermissionResultHelper {

    public static void dispatch(PermissionFlow.PermissionListener listener) {
    }
}
