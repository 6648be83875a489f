/*
 * Stand-in for io.fabric.sdk.android.Kit (Fabric SDK), which no registry serves here: the type of the kits
 * handed to Fabric.
 */
package io.fabric.sdk.android;

/**
 * Not generic and with no abstract methods, unlike the real Kit<Result>.
 */
public abstract class Kit {
}
