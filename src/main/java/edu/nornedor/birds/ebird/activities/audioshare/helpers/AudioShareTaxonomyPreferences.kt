/*
 * Wraps the taxonomy display settings, read through the application context, in one injectable
 * object so audio-share code can query them.
 */
package edu.nornedor.birds.ebird.activities.audioshare.helpers

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import edu.nornedor.birds.ebird.util.Utils
import edu.nornedor.birds.ebirdcore.util.EBirdUtils
import javax.inject.Inject

/** Exposes taxonomy preferences needed by audio-share screens. */
class AudioShareTaxonomyPreferences @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Nothing is cached in this class, so each call hands off anew to the shared utility.
     */
    fun isDisplayNameScientific(): Boolean = Utils.isDisplayNameScientific(context)

    fun taxonomyLocale(): String = EBirdUtils.taxonomyLocale(context)

    fun isSubSpeciesShowing(): Boolean = Utils.isSubSpeciesShowing(context)
}
