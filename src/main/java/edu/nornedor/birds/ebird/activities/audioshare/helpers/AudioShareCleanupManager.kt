/*
 * Removes shared-audio state after the share flow: preference entries, copied audio files and the
 * list rows held by SharedAudioListManager. discardCurrentImport and discardAll abandon an import.
 * cleanupAfterSubmission clears state only once the submission has no upload entries still
 * pending, so shared rows stay while uploads run.
 */
package edu.nornedor.birds.ebird.activities.audioshare.helpers

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.raizlabs.android.dbflow.sql.language.SQLite
import dagger.hilt.android.qualifiers.ApplicationContext
import edu.nornedor.birds.android.commons.util.Log
import edu.nornedor.birds.ebird.util.MediaUploadStatusUtils
import edu.nornedor.birds.ebirdcore.models.MediaUploadEntry
import edu.nornedor.birds.ebirdcore.models.`MediaUploadEntry$Table`
import java.io.File
import javax.inject.Inject

class AudioShareCleanupManager
    @Inject
    constructor(
        @ApplicationContext private val context: Context,
        private val prefs: SharedPreferences,
        private val audioListManager: SharedAudioListManager,
    ) {
        fun clearShareTrigger() {
            // Only the shared URI key is removed here; the other audio-share preferences are left
            // to clearScalarPrefs.
            prefs.edit {
                remove("edu.nornedor.birds.ebird.shared_audio_uri")
            }
        }

        fun clearScalarPrefs() {
            MediaUploadStatusUtils.clearAudioSharePrefs(context)
        }

        fun discardCurrentImport() {
            // Both paths are read before clearScalarPrefs runs at the end. The result of
            // File.delete is not checked.
            val localPath = prefs.getString("edu.nornedor.birds.ebird.shared_audio_local_path", null)
            val trimmedPath = prefs.getString("edu.nornedor.birds.ebird.shared_audio_trimmed_path", null)
            if (localPath != null) {
                File(localPath).delete()
            }
            if (trimmedPath != null) {
                File(trimmedPath).delete()
            }
            clearScalarPrefs()
        }

        fun discardAll() {
            // Clears every list entry, not only the entries of one submission.
            audioListManager.clearAll()
            clearScalarPrefs()
        }

        fun cleanupAfterSubmission(submissionId: Long) {
            val hasUploads = hasMediaUploadEntries(submissionId)
            Log.d("AudioShareCleanupManager: cleanupAfterSubmission submissionId=$submissionId hasUploads=$hasUploads")
            // Any entry that is neither complete nor failed keeps everything in place, so a later
            // call is needed to clean up.
            if (hasUploads) {
                Log.d("AudioShareCleanupManager: preserving shared audio rows until upload completion")
                return
            }
            Log.d("AudioShareCleanupManager: no pending uploads; deleting shared audio files")
            audioListManager.clearForSubmission(submissionId)
            clearScalarPrefs()
        }

        // Counts upload entries of the submission whose status is neither 3 nor -1.
        private fun hasMediaUploadEntries(submissionId: Long): Boolean =
            com.raizlabs.android.dbflow.sql.language.SQLite
                .select()
                .from(MediaUploadEntry::class.java)
                .where(`MediaUploadEntry$Table`.submissionId.eq(submissionId))
                .and(`MediaUploadEntry$Table`.status.notEq(MediaUploadEntry.STATUS_COMPLETE))
                .and(`MediaUploadEntry$Table`.status.notEq(MediaUploadEntry.STATUS_FAILED))
                .count() > 0
    }
