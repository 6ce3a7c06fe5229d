// Stand-in for Pushy's PushyStringUtils (no registry serves the Pushy SDK).
package me.pushy.sdk.util;

public class PushyStringUtils {
    public static boolean stringIsNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
