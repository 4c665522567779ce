// Stand-in for Fabric's Kit, written for this project: the type of what Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
