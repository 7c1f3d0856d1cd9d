package com.evvoza.app

import android.content.Context
import android.content.pm.PackageManager

/**
 * The version string this build reports, read from the package manager; empty if unavailable.
 */
internal object BuildConfigVersion {
    fun name(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        ""
    }
}
