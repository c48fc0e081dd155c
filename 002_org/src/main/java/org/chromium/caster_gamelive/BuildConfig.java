package org.chromium.caster_gamelive;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
