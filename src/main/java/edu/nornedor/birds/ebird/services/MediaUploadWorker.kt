/*
 * Runs the background upload of queued audio media for one checklist, moving each MediaUploadEntry
 * row through these phases in order: resolve its observation id, request upload authorization,
 * post the file with the returned policy, then clean up. Progress lives in the database rows
 * themselves: each phase changes the entry's status, attemptCount and errorMessage, saves the row
 * and broadcasts a status change. Ordinary errors use up a per-entry attempt budget and end in
 * FAILED. Timeouts, unknown hosts and refused connections abort the whole run for a WorkManager
 * retry, and the next run resumes each entry at the phase it had reached.
 */
package edu.nornedor.birds.ebird.services

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.raizlabs.android.dbflow.sql.language.SQLOperator
import com.raizlabs.android.dbflow.sql.language.SQLite
import edu.nornedor.birds.android.commons.util.Log
import edu.nornedor.birds.ebird.util.MediaUploadStatusUtils
import edu.nornedor.birds.ebird.util.MultipartStreamingUpload
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants
import edu.nornedor.birds.ebirdcore.models.MediaUploadEntry
import edu.nornedor.birds.ebirdcore.models.MediaUploadEntry.STATUS_AUTHORIZED
import edu.nornedor.birds.ebirdcore.models.MediaUploadEntry.STATUS_COMPLETE
import edu.nornedor.birds.ebirdcore.models.MediaUploadEntry.STATUS_FAILED
import edu.nornedor.birds.ebirdcore.models.MediaUploadEntry.STATUS_PENDING
import edu.nornedor.birds.ebirdcore.models.MediaUploadEntry.STATUS_UPLOADED
import edu.nornedor.birds.ebirdcore.models.`MediaUploadEntry$Table`
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueueDefaults
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import org.json.JSONObject

/**
 * Each run reads "subId" and "authToken" from its input data and handles only the entries of that
 * subId.
 */
class MediaUploadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    // Transient connectivity failure; the whole job is handed back to WorkManager for a retry.
    private class RetryableNetworkException(message: String, cause: Throwable) : Exception(message, cause)
    /**
     * Marks a non-network failure inside a phase; callers turn it into a counted attempt instead
     * of a job retry.
     */
    private class UploadPhaseException(message: String?) : Exception(message)

    override fun doWork(): Result {
        val subId = inputData.getString("subId")
        val authToken = inputData.getString("authToken")

        /**
         * Missing input ends the run as success, so WorkManager does not schedule it again.
         */
        if (subId == null || authToken == null) {
            Log.e("$TAG: Missing subId or authToken in input data")
            return Result.success()
        }

        Log.d("$TAG: Worker start subId=$subId workAttempt=$runAttemptCount")
        /**
         * Status broadcasts go out at the start, at each exit and after every entry change, so
         * listeners refresh on every outcome except the retry path.
         */
        broadcastStatusChanged()

        /**
         * Loads entries that are neither COMPLETE nor FAILED, which means PENDING, AUTHORIZED and
         * UPLOADED ones; FAILED entries are never picked up again by this worker.
         */
        val entries = SQLite.select()
            .from(MediaUploadEntry::class.java)
            .where(`MediaUploadEntry$Table`.subId.eq(subId))
            .and(`MediaUploadEntry$Table`.status.notEq(STATUS_COMPLETE) as SQLOperator)
            .and(`MediaUploadEntry$Table`.status.notEq(STATUS_FAILED) as SQLOperator)
            .queryList()

        Log.d("$TAG: Loaded ${entries.size} pending entries for subId=$subId")

        if (entries.isEmpty()) {
            Log.d("$TAG: No pending entries; worker complete subId=$subId")
            broadcastStatusChanged()
            return Result.success()
        }

        /**
         * ensureObsIds must run first because authorize fails any entry without an obsId. Entries
         * it marks FAILED stay in the list, but processEntry has no branch for that status and
         * skips them.
         */
        try {
            ensureObsIds(entries, subId, authToken)
            for (entry in entries) {
                processEntry(entry, authToken)
            }
        } catch (e: RetryableNetworkException) {
            Log.d("$TAG: Network error; asking WorkManager to retry subId=$subId reason=${e.message}")
            return Result.retry()
        } catch (e: Exception) {
            Log.e("$TAG: Unexpected worker error", e)
            broadcastStatusChanged()
            return Result.failure()
        }

        Log.d("$TAG: Finished upload processing for subId=$subId")
        broadcastStatusChanged()
        return Result.success()
    }

    // Pending entries need the checklist's obsId for their species before they can be authorized.
    private fun ensureObsIds(entries: List<MediaUploadEntry>, subId: String, authToken: String) {
        var unresolved = entriesNeedingObsIds(entries)
        if (unresolved.isEmpty()) {
            Log.d("$TAG: ObsIds already resolved for all pending entries subId=$subId")
            return
        }
        Log.d("$TAG: Resolving obsIds for ${unresolved.size} entries subId=$subId")

        var rounds = 0
        // Each round makes one checklist request, and the round limit is MAX_OBS_ID_ROUNDS = 5.
        while (unresolved.isNotEmpty() && rounds < MAX_OBS_ID_ROUNDS) {
            rounds++
            try {
                val obsIdMap = fetchObsIds(subId, authToken)
                Log.d("$TAG: Checklist view returned ${obsIdMap.size} obsIds subId=$subId")

                for (entry in unresolved) {
                    // Entries are matched by speciesCode. If the checklist holds the species
                    // twice, the map keeps the later obsId.
                    val obsId = obsIdMap[entry.speciesCode]
                    if (!obsId.isNullOrEmpty()) {
                        entry.obsId = obsId
                        // Failed fetch rounds raised attemptCount, so it is reset here to give the
                        // authorize phase its full MAX_ATTEMPTS budget.
                        entry.attemptCount = 0
                        entry.errorMessage = null
                        entry.save()
                        broadcastStatusChanged()
                        Log.d("$TAG: Resolved obsId=$obsId for ${entry.speciesCode}")
                    } else {
                        // A species missing from the checklist fails at once, without using up
                        // rounds.
                        markFailed(entry, "No obsId found for speciesCode=${entry.speciesCode}")
                    }
                }
            } catch (e: UploadPhaseException) {
                Log.e("$TAG: Failed to fetch obsIds for subId=$subId: ${e.message}")
                // Each failed fetch costs every unresolved entry one attempt. An entry starting at
                // 0 is marked failed by recordFailedAttempt on the third failed round, which takes
                // it out of the unresolved list.
                for (entry in unresolved) {
                    recordFailedAttempt(entry, e.message)
                }
            }
            // Recomputed from the full list: entries that were resolved or failed drop out,
            // because they now have an obsId or are no longer PENDING.
            unresolved = entriesNeedingObsIds(entries)
        }

        if (unresolved.isNotEmpty()) {
            Log.e("$TAG: Exhausted $MAX_OBS_ID_ROUNDS obsId resolution rounds; failing ${unresolved.size} entries")
            for (entry in unresolved) {
                markFailed(entry, "ObsId resolution exhausted after $MAX_OBS_ID_ROUNDS rounds")
            }
        }
    }

    private fun entriesNeedingObsIds(entries: List<MediaUploadEntry>): List<MediaUploadEntry> {
        val missing = ArrayList<MediaUploadEntry>()
        for (entry in entries) {
            // Only PENDING entries need an obsId; AUTHORIZED and UPLOADED entries are past the
            // phase that uses it.
            if (entry.status == STATUS_PENDING && entry.obsId.isNullOrEmpty()) {
                missing.add(entry)
            }
        }
        return missing
    }

    private fun fetchObsIds(subId: String, authToken: String): Map<String, String> {
        val url = URL(EBirdRequestQueueDefaults.rebase("https://${EBirdRequestQueueDefaults.EBIRD_API_2_0_HOSTNAME}/v2/product/checklist/view/$subId"))
        val connection = url.openConnection() as HttpURLConnection
        try {
            Log.d("$TAG: Fetching checklist view for obsIds subId=$subId")
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            // The request carries two credentials: the app API key header and the user's Basic
            // authToken, the same pair authorize sends.
            connection.setRequestProperty("X-eBirdApiToken", EBirdCoreConstants.getApiKey())
            connection.setRequestProperty("Authorization", "Basic $authToken")

            val status = connection.responseCode
            Log.d("$TAG: Checklist view response status=$status subId=$subId")
            // A non-2xx status becomes an UploadPhaseException that includes the error body; the
            // catch below passes it through unchanged.
            if (status !in 200..299) {
                throw UploadPhaseException("Checklist view HTTP $status: ${readErrorResponse(connection)}")
            }

            val json = JSONObject(readResponse(connection))
            // If "obs" is missing, getJSONArray throws; the catch below wraps that as an
            // UploadPhaseException, so it counts as a failed round.
            val obs = json.getJSONArray("obs")
            val result = mutableMapOf<String, String>()
            for (i in 0 until obs.length()) {
                val obsObj = obs.getJSONObject(i)
                val code = obsObj.optString("speciesCode", "")
                val obsId = obsObj.optString("obsId", "")
                // Observations lacking either field are skipped. A repeated speciesCode overwrites
                // the earlier obsId.
                if (code.isNotEmpty() && obsId.isNotEmpty()) {
                    result[code] = obsId
                }
            }
            return result
        } catch (e: Exception) {
            // Errors are sorted into connection failures, which make the job retry, and everything
            // else, which fails only this round. Network errors thrown while reading the body in
            // readResponse also land in the first group.
            when {
                isNetworkError(e) -> throw RetryableNetworkException("Fetch obsIds failed", e)
                e is UploadPhaseException -> throw e
                else -> throw UploadPhaseException(e.message)
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun processEntry(entry: MediaUploadEntry, authToken: String) {
        try {
            Log.d("$TAG: Processing entry species=${entry.speciesCode} status=${statusName(entry.status)} attemptCount=${entry.attemptCount} file=${safeFileName(entry.localFilePath)}")
            // Each phase leaves the status advanced on success or set to FAILED, so the status
            // checks chain the phases. For example, a PENDING entry can be authorized, uploaded
            // and deleted in one call, or stop after any phase.
            when (entry.status) {
                STATUS_PENDING -> {
                    authorize(entry, authToken)
                    if (entry.status == STATUS_AUTHORIZED) {
                        uploadToS3(entry)
                    }
                    if (entry.status == STATUS_UPLOADED) {
                        cleanup(entry)
                    }
                }
                STATUS_AUTHORIZED -> {
                    uploadToS3(entry)
                    if (entry.status == STATUS_UPLOADED) {
                        cleanup(entry)
                    }
                }
                STATUS_UPLOADED -> cleanup(entry)
            }
        } catch (e: RetryableNetworkException) {
            throw e
        } catch (e: Exception) {
            Log.e("$TAG: Unexpected error processing entry ${entry.speciesCode}", e)
            markFailed(entry, e.message)
        }
    }

    private fun authorize(entry: MediaUploadEntry, authToken: String) {
        val obsId = entry.obsId
        if (obsId.isNullOrEmpty()) {
            markFailed(entry, "Missing obsId for ${entry.speciesCode}")
            return
        }

        val url = EBirdRequestQueueDefaults.rebase("https://${EBirdRequestQueueDefaults.EBIRD_API_2_0_HOSTNAME}/v2/product/media-upload/initiate-mobile-upload")
        Log.d("$TAG: Authorize phase start species=${entry.speciesCode} obsId=$obsId file=${safeFileName(entry.localFilePath)} sizeBytes=${entry.fileSize}")

        // attemptCount is stored on the row, so the budget is shared across runs. For example, two
        // failed authorize requests followed by a network error leave one attempt for the next
        // run.
        while (entry.status == STATUS_PENDING && entry.attemptCount < MAX_ATTEMPTS) {
            try {
                Log.d("$TAG: Authorize request species=${entry.speciesCode} attempt=${entry.attemptCount + 1}/$MAX_ATTEMPTS")
                val body = JSONObject().apply {
                    put("subId", entry.subId)
                    put("obsId", obsId)
                    put("speciesCode", entry.speciesCode)
                    put("fileName", entry.fileName)
                    put("md5sum", entry.md5sum)
                    put("contentType", entry.contentType)
                    put("recorder", entry.recorder ?: "")
                    put("comments", entry.mediaNotes ?: "")
                    put("mediaType", "A")
                }

                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.connectTimeout = CONNECT_TIMEOUT_MS
                    connection.readTimeout = READ_TIMEOUT_MS
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.setRequestProperty("X-eBirdApiToken", EBirdCoreConstants.getApiKey())
                    connection.setRequestProperty("Authorization", "Basic $authToken")

                    val jsonBytes = body.toString().toByteArray(StandardCharsets.UTF_8)
                    // Fixed-length streaming sends the UTF-8 byte count, which can differ from the
                    // character count, so the bytes written must be exactly jsonBytes.
                    connection.setFixedLengthStreamingMode(jsonBytes.size)
                    connection.outputStream.use { out ->
                        out.write(jsonBytes)
                        out.flush()
                    }

                    val status = connection.responseCode
                    Log.d("$TAG: Authorize response species=${entry.speciesCode} status=$status")
                    if (status in 200..299) {
                        val response = JSONObject(readResponse(connection))
                        // get().toString() accepts assetId as either a number or a string. A
                        // missing key here, or in the two lines below, throws JSONException, which
                        // the catch counts as an attempt.
                        entry.assetId = response.get("assetId").toString()
                        entry.uploadUrl = response.getString("uploadUrl")
                        entry.policyJson = response.getJSONObject("policy").toString()
                        // The upload URL and policy are saved with the status, so a later run can
                        // start at the upload phase without authorizing again.
                        entry.status = STATUS_AUTHORIZED
                        entry.attemptCount = 0
                        entry.save()
                        broadcastStatusChanged()
                        Log.d("$TAG: Authorized upload for ${entry.speciesCode} assetId=${entry.assetId}")
                        return
                    }

                    val errorBody = readErrorResponse(connection)
                    Log.e("$TAG: Authorize failed status=$status body=$errorBody")
                    // false means recordFailedAttempt has already marked the entry FAILED; true
                    // lets the loop try again while the entry is still PENDING.
                    if (!recordFailedAttempt(entry, "HTTP $status: $errorBody")) return
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Connection failures cost no attempt; they abort the job for a retry instead.
                if (isNetworkError(e)) {
                    throw RetryableNetworkException("Authorize failed for ${entry.speciesCode}", e)
                }
                Log.e("$TAG: Authorize error", e)
                if (!recordFailedAttempt(entry, e.message)) return
            }
        }

        // Covers an entry whose saved attemptCount already reached MAX_ATTEMPTS, so the loop body
        // never ran. It is failed with its previous errorMessage.
        if (entry.status == STATUS_PENDING) {
            markFailed(entry, entry.errorMessage)
        }
    }

    private fun uploadToS3(entry: MediaUploadEntry) {
        val audioPath = entry.localFilePath
        val audioFile = if (audioPath.isNullOrEmpty()) null else File(audioPath)
        // These precondition checks fail the entry at once without using attempts, since retrying
        // cannot change a missing file or missing authorization data.
        if (audioFile == null || !audioFile.exists()) {
            markFailed(entry, "Audio file not found: $audioPath")
            return
        }

        val policyJson = entry.policyJson
        if (policyJson.isNullOrEmpty()) {
            markFailed(entry, "Missing policy JSON")
            return
        }

        val uploadUrl = entry.uploadUrl
        if (uploadUrl.isNullOrEmpty()) {
            markFailed(entry, "Missing upload URL")
            return
        }

        val policy: JSONObject
        try {
            policy = JSONObject(policyJson)
        } catch (e: Exception) {
            markFailed(entry, "Invalid policy JSON: ${e.message}")
            return
        }

        // Every policy entry is sent as a multipart form field.
        val formFields = LinkedHashMap<String, String>()
        // The LinkedHashMap keeps the policy's key order for the form fields. optString turns
        // non-string values into their string form.
        val keys = policy.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            formFields[key] = policy.optString(key)
        }

        // When the policy lacks these keys, the entry's own fields are used; when those are null,
        // an empty string is used.
        val awsFileName = policy.optString("x-amz-meta-media-filename", entry.fileName ?: "")
        val contentType = policy.optString("Content-Type", entry.contentType ?: "")
        Log.d("$TAG: S3 phase start species=${entry.speciesCode} assetId=${entry.assetId} file=${audioFile.name} sizeBytes=${audioFile.length()} contentType=$contentType")

        // Same budget rules as authorize, and attemptCount was reset to 0 when the entry was
        // authorized.
        while (entry.status == STATUS_AUTHORIZED && entry.attemptCount < MAX_ATTEMPTS) {
            try {
                Log.d("$TAG: S3 upload request species=${entry.speciesCode} attempt=${entry.attemptCount + 1}/$MAX_ATTEMPTS")
                val result = MultipartStreamingUpload.upload(
                    uploadUrl, formFields, audioFile, awsFileName, contentType
                )

                Log.d("$TAG: S3 upload response species=${entry.speciesCode} status=${result.statusCode}")
                if (result.isSuccess) {
                    entry.status = STATUS_UPLOADED
                    entry.attemptCount = 0
                    entry.save()
                    broadcastStatusChanged()
                    Log.d("$TAG: S3 upload success for ${entry.speciesCode}")
                    return
                }

                Log.e("$TAG: S3 upload failed status=${result.statusCode} body=${result.responseBody}")
                // Only the status code goes into errorMessage; the response body is only logged.
                if (!recordFailedAttempt(entry, "S3 HTTP ${result.statusCode}")) return
            } catch (e: Exception) {
                if (isNetworkError(e)) {
                    throw RetryableNetworkException("S3 upload failed for ${entry.speciesCode}", e)
                }
                Log.e("$TAG: S3 upload error", e)
                if (!recordFailedAttempt(entry, e.message)) return
            }
        }

        // As in authorize, this fails an entry that reached the upload phase with its attempt
        // budget already used up.
        if (entry.status == STATUS_AUTHORIZED) {
            markFailed(entry, entry.errorMessage)
        }
    }

    private fun cleanup(entry: MediaUploadEntry) {
        Log.d("$TAG: Cleanup phase start species=${entry.speciesCode} assetId=${entry.assetId} file=${safeFileName(entry.localFilePath)}")
        // If clearing the media info throws, processEntry marks the entry FAILED and it is never
        // deleted.
        MediaUploadStatusUtils.clearMediaInfoForEntry(applicationContext, entry)
        entry.status = STATUS_COMPLETE
        // The row is deleted instead of saved, so finished entries do not stay in the table.
        entry.delete()
        broadcastStatusChanged()
        Log.d("$TAG: Cleanup complete for ${entry.speciesCode} assetId=${entry.assetId}")
    }

    private fun markFailed(entry: MediaUploadEntry, error: String?) {
        // FAILED is terminal: doWork's query excludes it, so no later run revisits the entry.
        // attemptCount is left unchanged.
        entry.status = STATUS_FAILED
        entry.errorMessage = error
        entry.save()
        broadcastStatusChanged()
        Log.e("$TAG: Upload FAILED for ${entry.speciesCode}: $error")
    }

    // Returns false once the attempt limit is reached and the entry has been marked failed.
    private fun recordFailedAttempt(entry: MediaUploadEntry, error: String?): Boolean {
        // The count is raised before the check. With MAX_ATTEMPTS = 3, attempts 1 and 2 save the
        // row and return true, and attempt 3 marks the entry failed and returns false. Both paths
        // persist the row.
        entry.attemptCount++
        entry.errorMessage = error
        if (entry.attemptCount >= MAX_ATTEMPTS) {
            markFailed(entry, error)
            return false
        }
        entry.save()
        broadcastStatusChanged()
        Log.d("$TAG: Attempt ${entry.attemptCount} failed for ${entry.speciesCode}: $error")
        return true
    }

    /**
     * Only these three count as transient. Other I/O errors are treated as phase failures that use
     * up an attempt.
     */
    private fun isNetworkError(e: Exception): Boolean =
        e is SocketTimeoutException || e is UnknownHostException || e is ConnectException

    /**
     * Only the file name is logged, not the full path.
     */
    private fun safeFileName(path: String?): String =
        if (path.isNullOrEmpty()) "" else File(path).name

    private fun broadcastStatusChanged() {
        MediaUploadStatusUtils.broadcastStatusChanged(applicationContext)
    }

    private fun statusName(status: Int): String = when (status) {
        STATUS_PENDING -> "PENDING"
        STATUS_AUTHORIZED -> "AUTHORIZED"
        STATUS_UPLOADED -> "UPLOADED"
        STATUS_COMPLETE -> "COMPLETE"
        STATUS_FAILED -> "FAILED"
        else -> "UNKNOWN($status)"
    }

    private fun readResponse(connection: HttpURLConnection): String {
        // A network error while reading is rethrown. Any other unreadable body becomes "", which
        // makes the JSONObject parse throw and count as a phase error.
        return runCatching {
            connection.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
        }.getOrElse { if (it is Exception && isNetworkError(it)) throw it else "" }
    }

    private fun readErrorResponse(connection: HttpURLConnection): String {
        // errorStream can be null. Any failure gives "", since this text only feeds log lines and
        // error messages.
        return runCatching {
            connection.errorStream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() } ?: ""
        }.getOrDefault("")
    }

    companion object {
        private const val TAG = "MediaUploadWorker"
        /**
         * The timeouts apply to the two JSON requests made here; the multipart upload is not given
         * these values in this file.
         */
        private const val CONNECT_TIMEOUT_MS = 30000
        private const val READ_TIMEOUT_MS = 60000
        /**
         * MAX_ATTEMPTS is counted per entry and per phase, and it is reset to 0 each time an entry
         * advances.
         */
        private const val MAX_ATTEMPTS = 3
        private const val MAX_OBS_ID_ROUNDS = 5
    }
}
