package org.chromium.caster_qdaily;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
