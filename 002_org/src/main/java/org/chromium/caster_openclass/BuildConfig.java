package org.chromium.caster_openclass;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
