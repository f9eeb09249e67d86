/*
 * Wraps MediaUploadStatusUtils as an injectable singleton. It lists and clears failed upload
 * entries and turns one entry into the four display strings of a row. It holds the application
 * context because the utility calls need a Context.
 */
package edu.nornedor.birds.ebird.activities.audioshare.failedupload

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import edu.nornedor.birds.ebird.util.MediaUploadStatusUtils
import edu.nornedor.birds.ebirdcore.models.MediaUploadEntry
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class FailedMediaUploadManager @Inject constructor(
    @param:ApplicationContext private val context: Context,
) {
    fun failedEntries(): List<MediaUploadEntry> = MediaUploadStatusUtils.failedEntries()

    fun clearFailedEntries() {
        // Needs the context, unlike failedEntries, which reads without one.
        MediaUploadStatusUtils.clearFailedEntries(context)
    }

    fun toRowState(entry: MediaUploadEntry): FailedMediaUploadRowState = FailedMediaUploadRowState(
        speciesName = MediaUploadStatusUtils.displaySpeciesName(context, entry),
        fileName = MediaUploadStatusUtils.displayFileName(context, entry),
        metadata = MediaUploadStatusUtils.displayMetadata(context, entry),
        errorMessage = MediaUploadStatusUtils.userFacingError(context, entry.errorMessage),
    )
}
