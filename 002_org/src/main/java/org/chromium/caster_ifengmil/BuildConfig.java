package org.chromium.caster_ifengmil;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
