package org.chromium.caster_liujianfang;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
