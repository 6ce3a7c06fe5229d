// Stand-in for Fabric's Kit (no registry serves Fabric): the type of what Fabric.with records.
package io.fabric.sdk.android;

public abstract class Kit {
}
