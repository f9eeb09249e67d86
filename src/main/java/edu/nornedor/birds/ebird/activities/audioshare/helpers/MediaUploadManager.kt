/*
 * Turns a submission's shared audio entries into pending MediaUploadEntry rows and schedules one
 * background WorkManager job to upload them. initiateAudioUpload hands the work to a single-thread
 * executor. There, doInitiateUpload picks each entry's file through resolveFilePath, hashes it,
 * derives its MIME type and saves a row. It then runs the post-submission cleanup and
 * enqueueWorker, broadcasting status changes along the way.
 */
package edu.nornedor.birds.ebird.activities.audioshare.helpers

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import edu.nornedor.birds.android.commons.util.Log
import edu.nornedor.birds.android.commons.util.Utilities
import edu.nornedor.birds.ebird.services.MediaUploadWorker
import edu.nornedor.birds.ebird.util.Md5Utils
import edu.nornedor.birds.ebird.util.MediaUploadStatusUtils
import edu.nornedor.birds.ebirdcore.models.MediaUploadEntry
import edu.nornedor.birds.ebirdcore.models.SharedAudioEntry
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Creates MediaUploadEntry rows for prepared audio files and enqueues
 * MediaUploadWorker for background upload.
 */
class MediaUploadManager(
    private val context: Context,
    private val audioListManager: SharedAudioListManager
) {
    /**
     * Keeps file hashing and row saving off the caller's thread; it is shut down at the end of the
     * first task it runs.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Built in init from the app preferences and the same audioListManager this class reads
     * entries from.
     */
    private val cleanupManager: AudioShareCleanupManager

    companion object {
        private const val TAG = "MediaUploadManager"
        /**
         * enqueueWorker stores the submission id and token in the work request's input data under
         * these keys.
         */
        const val KEY_SUB_ID = "subId"
        const val KEY_AUTH_TOKEN = "authToken"
    }

    init {
        val prefs = Utilities.getPrefs(context)
        this.cleanupManager = AudioShareCleanupManager(context, prefs, audioListManager)
    }

    /**
     * Creates MediaUploadEntry rows for all audio entries associated with
     * [submissionId] and enqueues a MediaUploadWorker.
     *
     * Runs on a single-thread executor, which is shut down once the work is done.
     */
    fun initiateAudioUpload(submissionId: Long, subId: String, authToken: String) {
        Log.d("$TAG: Upload handoff requested subId=$subId submissionId=$submissionId")
        // Returns at once; everything below runs later on the executor thread.
        executor.execute {
            try {
                Log.d("$TAG: Upload handoff background start subId=$subId submissionId=$submissionId")
                doInitiateUpload(submissionId, subId, authToken)
            } catch (e: Exception) {
                // Exceptions are logged and swallowed, so the caller is never told. Nothing here
                // removes rows that were saved before the failure.
                Log.e("$TAG: Failed to initiate upload for subId=$subId", e)
            } finally {
                // Runs even after an exception; from then on the executor takes no new tasks, and
                // a later execute on this instance is rejected.
                executor.shutdown()
            }
        }
    }

    private fun doInitiateUpload(submissionId: Long, subId: String, authToken: String) {
        val entries = audioListManager.getForSubmission(submissionId)
        // With no entries, the method returns before cleanup, broadcast or enqueue.
        if (entries.isEmpty()) {
            Log.d("$TAG: No audio entries for submissionId=$submissionId")
            return
        }

        Log.d("$TAG: Preparing ${entries.size} audio entries for upload subId=$subId")

        var entriesCreated = 0
        for (entry in entries) {
            // resolveFilePath may return an empty path when localPath is null; File("") does not
            // exist, so such entries are skipped too.
            val filePath = resolveFilePath(entry)
            val file = File(filePath)
            if (!file.exists()) {
                Log.e("$TAG: Audio file not found: $filePath, skipping")
                continue
            }

            // Used only for the log line: "trimmed" when the trimmed copy was chosen.
            val uploadSource = if (filePath == entry.trimmedPath) "trimmed" else "original"
            Log.d(
                "$TAG: Preparing upload row species=${entry.speciesCode} source=$uploadSource " +
                    "file=${file.name} sizeBytes=${file.length()}"
            )

            // The checksum, size and content type come from the same file that localFilePath points
            // to, so they describe what will be uploaded (an mp3 trim is written as wav).
            val md5 = Md5Utils.computeFileMd5(file)
            // Taken from the resolved file rather than entry.fileName: a trimmed "song.wav" gives
            // "audio/wav" even if the original was mp3.
            val contentType = resolveContentType(file.name)

            val uploadEntry = MediaUploadEntry().apply {
                this.subId = subId
                this.obsId = ""
                this.speciesCode = entry.speciesCode
                this.fileName = entry.fileName
                this.localFilePath = filePath
                this.contentType = contentType
                this.md5sum = md5
                this.fileSize = file.length()
                // Null recorder or notes are stored as empty strings.
                this.recorder = entry.recorder ?: ""
                this.mediaNotes = entry.mediaNotes ?: ""
                status = MediaUploadEntry.STATUS_PENDING
                attemptCount = 0
                this.submissionId = submissionId
            }
            // Each row is saved on its own, so a failure partway leaves the earlier rows in place.
            uploadEntry.save()

            entriesCreated++
            Log.d(
                "$TAG: Created upload row species=${entry.speciesCode} contentType=$contentType " +
                    "fileSize=${file.length()}"
            )
        }

        // If every file was missing, cleanup and a broadcast still run, but no worker is enqueued.
        if (entriesCreated <= 0) {
            Log.d("$TAG: No valid upload rows; running post-submission audio cleanup")
            cleanupManager.cleanupAfterSubmission(submissionId)
            MediaUploadStatusUtils.broadcastStatusChanged(context)
            Log.d("$TAG: No upload entries created, nothing to enqueue")
            return
        }

        // The first broadcast comes once rows exist. Cleanup runs only after every row holds its
        // own path, checksum and size, and before the worker is queued.
        MediaUploadStatusUtils.broadcastStatusChanged(context)
        Log.d("$TAG: Running post-submission audio cleanup after creating $entriesCreated rows")
        cleanupManager.cleanupAfterSubmission(submissionId)
        enqueueWorker(subId, authToken)
        MediaUploadStatusUtils.broadcastStatusChanged(context)
        Log.d("$TAG: Enqueued MediaUploadWorker for subId=$subId with $entriesCreated entries")
    }

    /**
     * Returns the trimmed file path if it exists, otherwise falls back to the
     * original local path.
     */
    private fun resolveFilePath(entry: SharedAudioEntry): String {
        val trimmed = entry.trimmedPath
        // The trimmed copy wins only if its path is non-empty and the file is on disk; otherwise
        // the original is used.
        if (!trimmed.isNullOrEmpty() && File(trimmed).exists()) {
            return trimmed
        }
        return entry.localPath ?: ""
    }

    /**
     * Resolves the MIME content type from the file extension.
     */
    private fun resolveContentType(fileName: String?): String {
        // "Call.M4A" gives "m4a" and "audio/mp4"; a name with no dot gives "" and a null name
        // gives null, both falling back to "audio/mpeg".
        val ext = fileName?.substringAfterLast('.', "")?.lowercase()
        return when (ext) {
            "m4a" -> "audio/mp4"
            "wav" -> "audio/wav"
            else -> "audio/mpeg"
        }
    }

    private fun enqueueWorker(subId: String, authToken: String) {
        val inputData: Data = Data.Builder()
            .putString(KEY_SUB_ID, subId)
            .putString(KEY_AUTH_TOKEN, authToken)
            .build()

        // CONNECTED accepts any network, cellular included.
        val constraints: Constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Two tags let WorkManager find this job among all media uploads or by its subId. When the
        // worker asks to retry, exponential backoff waits 30 s, then 60 s, 120 s and so on.
        val workRequest: OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(MediaUploadWorker::class.java)
                .addTag("media_upload")
                .addTag("media_upload_$subId")
                .setInputData(inputData)
                .setConstraints(constraints)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30, TimeUnit.SECONDS
                )
                .build()

        // A plain enqueue, so a second request for the same subId is added alongside the first
        // rather than replacing it.
        WorkManager.getInstance(context).enqueue(workRequest)
        Log.d("$TAG: WorkManager request enqueued id=${workRequest.id} subId=$subId")
    }
}
