package org.chromium.caster_6jianfang;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
