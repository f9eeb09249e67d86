package edu.nornedor.birds.ebird.activities.audioshare.helpers

import android.content.Context
import android.text.format.Formatter
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/**
 * Formats byte counts for display using the application [Context].
 */
class AudioFileSizeFormatter @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Output depends on the device locale.
     */
    fun format(bytes: Long): String = Formatter.formatFileSize(context, bytes)
}
