package org.chromium.caster_TVcalendar;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
