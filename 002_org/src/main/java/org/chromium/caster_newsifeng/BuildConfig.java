package org.chromium.caster_newsifeng;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
