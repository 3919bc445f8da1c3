/*
 * Stand-in for the crash-reporting SDK's kit type (not served by any registry).
 * A kit is handed to Fabric.with(); this one carries nothing.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
