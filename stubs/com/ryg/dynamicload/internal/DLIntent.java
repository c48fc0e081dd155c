/*
 * Stand-in for DLIntent of the DynamicLoadApk plugin framework (com.ryg.dynamicload), an outside
 * library that is not in this tree: the Intent that DLPluginManager.startPluginActivity starts a
 * plugin activity with. It names the plugin archive in the "extra.dex.path" extra, and the activity
 * by its component, or leaves it to the archive's first activity.
 */
package com.ryg.dynamicload.internal;

import android.content.Intent;

public class DLIntent extends Intent {
}
