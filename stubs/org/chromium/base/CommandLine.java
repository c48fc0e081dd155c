/*
 * Stand-in for the browser engine's CommandLine (org.chromium.base, customised Chromium content
 * shell): the switches the engine starts its renderers with. The engine is not in this tree; here
 * the command line is a plain token list that nothing native reads.
 */
package org.chromium.base;

import java.util.ArrayList;
import java.util.List;

public class CommandLine {
    private static CommandLine sInstance;

    private final List<String> mTokens = new ArrayList<String>();

    private CommandLine(String[] args) {
        addTokens(args);
    }

    /** Makes the command line ready with the given tokens, unless it already is. */
    public static synchronized void init(String[] args) {
        if (sInstance == null) {
            sInstance = new CommandLine(args);
        }
    }

    public static synchronized boolean isInitialized() {
        return sInstance != null;
    }

    /** Never null: an empty command line is made on first use. */
    public static synchronized CommandLine getInstance() {
        init(null);
        return sInstance;
    }

    public synchronized void appendSwitchesAndArguments(String[] args) {
        addTokens(args);
    }

    /** The command line the renderers get, tokens joined by one space. */
    public synchronized String getNativeCommandLineString() {
        StringBuilder sb = new StringBuilder();
        for (String token : mTokens) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(token);
        }
        return sb.toString();
    }

    /** Replaces the command line; renderers started later get the new one. */
    public synchronized void resetNativeCommandLineFromJavaArray(String[] tokens) {
        mTokens.clear();
        addTokens(tokens);
    }

    private void addTokens(String[] args) {
        if (args == null) return;
        for (String arg : args) {
            if (arg != null && arg.trim().length() > 0) {
                mTokens.add(arg.trim());
            }
        }
    }
}
