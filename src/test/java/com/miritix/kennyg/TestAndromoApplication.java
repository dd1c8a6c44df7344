package com.miritix.kennyg;

import java.lang.reflect.Field;

/**
 * Robolectric starts this in place of AndromoApplication in every test. The rate library keeps its first
 * context in a static; a new application per test needs it forgotten first, as a new process would.
 */
public class TestAndromoApplication extends AndromoApplication {

    @Override
    public void onCreate() {
        try {
            Field singleton = hotchemi.android.rate.AppRate.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.onCreate();
    }
}
