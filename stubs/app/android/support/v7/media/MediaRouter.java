/*
 * Stand-in for the support media router (mediarouter-v7 is not served). It stands for a
 * Chromecast device search: no device is ever found, so no route and no session exist.
 */
package android.support.v7.media;

public final class MediaRouter {

    private MediaRouter() {
    }

    /** A cast route; none is ever created because no device is found. */
    public static class RouteInfo {
        private RouteInfo() {
        }
    }
}
