package edu.nornedor.birds.ebird.util

import android.content.Context
import android.os.PowerManager

/**
 * This file contains utility functions related to the device's battery state.
 */

/**
 * Checks if the device's battery saver mode is currently enabled.
 *
 * @param context The context, required to access system services.
 * @return `true` if the device is in battery saver mode, `false` otherwise or if the
 * PowerManager service is unavailable.
 */
fun isBatterySaverEnabled(context: Context): Boolean {
    // The safe cast yields null instead of throwing when the service is missing, and that case is
    // reported as not in battery saver mode.
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
    return powerManager?.isPowerSaveMode ?: false
}
