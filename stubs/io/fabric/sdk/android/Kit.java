/*
 * Stand-in for the base class of the Fabric SDK's kits (io.fabric.sdk.android.Kit). The Fabric SDK
 * is not served on Maven Central; this only gives its kits (Crashlytics) a common type.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
