/*
 * Resets the statics by reflection before the real start-up code runs, so every test's application
 * begins from the same state; a renamed field fails every test with an AssertionError.
 */
package com.miritix.kennyg;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric starts this in place of AndromoApplication in every test. Each test stands for a new
 * process, so the statics that outlive an application here are forgotten first: the rate library's
 * first context, the local broadcast manager (with the receivers of earlier tests), the cache
 * service's table of cache maps and the playback service's known playlists.
 */
public class TestAndromoApplication extends AndromoApplication {

    @Override
    public void onCreate() {
        try {
            staticField(hotchemi.android.rate.AppRate.class, "singleton").set(null, null);
            staticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance").set(null, null);
            // The cache table is set to null rather than emptied, whereas the playlists map is
            // cleared in place.
            staticField(AudioCacheService.class, "cacheMaps").set(null, null);
            ((Map<?, ?>) staticField(AudioService.class, "playlists").get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.onCreate();
    }

    private static Field staticField(Class<?> owner, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones;
        // setAccessible lets private fields be read and written.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
