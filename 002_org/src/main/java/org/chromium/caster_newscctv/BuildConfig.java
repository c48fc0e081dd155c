package org.chromium.caster_newscctv;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
