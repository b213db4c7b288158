// Stand-in for Fabric (crash reporting): the base of the kits Fabric is built with. No-op.
package io.fabric.sdk.android;

public abstract class Kit {
}
