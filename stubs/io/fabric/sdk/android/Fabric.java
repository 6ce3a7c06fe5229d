// Stand-in for Fabric (no registry serves Fabric): with() records the kits, getKit() hands them out.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Fabric {
    private static final Map<Class<? extends Kit>, Kit> kits = new HashMap<>();

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kitsToRecord) {
        for (Kit kit : kitsToRecord) {
            kits.put(kit.getClass(), kit);
        }
        return new Fabric();
    }

    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        return type.cast(kits.get(type));
    }
}
