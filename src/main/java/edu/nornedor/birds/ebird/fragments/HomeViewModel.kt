/*
 * Decides the battery saver warning: true only when tracking and battery saver are on and the
 * warning wasn't dismissed.
 */
package edu.nornedor.birds.ebird.fragments

import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel() {
    fun shouldShowBatterySaverWarning(
        trackEnabled: Boolean,
        batterySaverEnabled: Boolean,
        warningDismissed: Boolean
    ): Boolean {
        return trackEnabled && batterySaverEnabled && !warningDismissed
    }
}
