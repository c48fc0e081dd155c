package org.chromium.caster_receiver_a8sport;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
