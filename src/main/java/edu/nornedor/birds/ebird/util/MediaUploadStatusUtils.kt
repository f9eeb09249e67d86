/*
 * Reports the state of queued media uploads and cleans up after uploads that failed. Counts and
 * lists are read from the MediaUploadEntry table by its status column. Entries with status -1 are
 * the ones treated as failed; anything except -1 and 3 counts as active. Cleanup deletes failed
 * rows together with their SharedAudioEntry rows and files on disk. Files still referenced by an
 * active upload are never deleted, and the shared-audio preferences are cleared only when no
 * import URI is stored. Display helpers turn an entry into a file name, a species name, a metadata
 * line and error text. Every change ends with a local broadcast so that listeners can refresh.
 */
package edu.nornedor.birds.ebird.util

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.text.format.Formatter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.raizlabs.android.dbflow.sql.language.SQLite
import edu.nornedor.birds.android.commons.util.Utilities
import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.activities.audioshare.helpers.audioDisplayFileName
import edu.nornedor.birds.ebirdcore.models.LocalizedTaxon
import edu.nornedor.birds.ebirdcore.models.`LocalizedTaxon$Table`
import edu.nornedor.birds.ebirdcore.models.MediaUploadEntry
import edu.nornedor.birds.ebirdcore.models.`MediaUploadEntry$Table`
import edu.nornedor.birds.ebirdcore.models.SharedAudioEntry
import edu.nornedor.birds.ebirdcore.models.`SharedAudioEntry$Table`
import edu.nornedor.birds.ebirdcore.util.EBirdUtils
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shared helpers for media upload status display and failed-entry cleanup.
 */
object MediaUploadStatusUtils {

    /**
     * Intent action that broadcastStatusChanged sends through LocalBroadcastManager, so only
     * receivers in this app process that are registered for this action get it.
     */
    const val ACTION_UPLOAD_STATUS_CHANGED: String =
        "edu.nornedor.birds.ebird.MEDIA_UPLOAD_STATUS_CHANGED"

    /**
     * Matched as a substring both in the raw error text and in the title parsed from a JSON error
     * body.
     */
    private const val TERMS_ERROR = "User has not agreed to terms"

    @JvmStatic
    fun broadcastStatusChanged(context: Context?) {
        // With a null context nothing is sent; clearFailedEntries passes its nullable context
        // straight through, so a clear made without a context notifies nobody.
        if (context == null) return
        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(Intent(ACTION_UPLOAD_STATUS_CHANGED))
    }

    /**
     * Uses the same status filter as activeUploadPaths, so the count and the set of protected
     * files agree on which uploads are active.
     */
    @JvmStatic
    fun activeCount(): Int =
        SQLite.select()
            .from(MediaUploadEntry::class.java)
            .where(`MediaUploadEntry$Table`.status.notEq(MediaUploadEntry.STATUS_FAILED))
            .and(`MediaUploadEntry$Table`.status.notEq(MediaUploadEntry.STATUS_COMPLETE))
            .count()
            .toInt()

    @JvmStatic
    fun failedCount(): Int =
        SQLite.select()
            .from(MediaUploadEntry::class.java)
            .where(`MediaUploadEntry$Table`.status.eq(MediaUploadEntry.STATUS_FAILED))
            .count()
            .toInt()

    @JvmStatic
    fun failedEntries(): List<MediaUploadEntry> =
        SQLite.select()
            .from(MediaUploadEntry::class.java)
            .where(`MediaUploadEntry$Table`.status.eq(MediaUploadEntry.STATUS_FAILED))
            .queryList()

    /**
     * Unlike the public single-entry overload, this deletes the failed rows themselves as well as
     * their media.
     */
    @JvmStatic
    fun clearFailedEntries(context: Context?) {
        val entries = failedEntries()
        // Taken once before the loop; failed rows have status -1 and so never appear in it, which
        // means a file shared by a failed entry and an active one survives.
        val protectedPaths = activeUploadPaths()
        entries.forEach { entry ->
            context?.let { clearMediaInfoForEntry(it, entry, protectedPaths) }
            entry.delete()
        }
        // A stored shared_audio_uri means an import is still pending, so its preferences are kept.
        if (context != null && !hasActiveImport(context)) {
            clearAudioSharePrefs(context)
        }
        broadcastStatusChanged(context)
    }

    @JvmStatic
    fun clearMediaInfoForEntry(context: Context?, entry: MediaUploadEntry) {
        if (context == null) return
        // The entry is excluded from protection, so its own file can be deleted even if its status
        // still counts as active. Exclusion matches on four fields, so other rows with identical
        // values are excluded too. The entry's own row is not deleted here.
        clearMediaInfoForEntry(context, entry, activeUploadPaths(excludedEntry = entry))
        if (!hasActiveImport(context)) {
            clearAudioSharePrefs(context)
        }
        broadcastStatusChanged(context)
    }

    @JvmStatic
    fun failedCountForSubId(subId: String?): Int {
        // A null or empty subId returns 0 and never queries the database, rather than matching
        // rows whose subId is empty.
        if (subId.isNullOrEmpty()) return 0
        return SQLite.select()
            .from(MediaUploadEntry::class.java)
            .where(`MediaUploadEntry$Table`.subId.eq(subId))
            .and(`MediaUploadEntry$Table`.status.eq(MediaUploadEntry.STATUS_FAILED))
            .count()
            .toInt()
    }

    @JvmStatic
    fun failedStatusText(context: Context, subId: String?): String {
        val count = failedCountForSubId(subId)
        // A count of 0 or 1 both use the singular string; only 2 or more use the count format.
        return if (count > 1) {
            context.getString(R.string.audio_upload_failed_status_count, count)
        } else {
            context.getString(R.string.audio_upload_failed_status)
        }
    }

    @JvmStatic
    fun failedDialogMessage(context: Context, subId: String?): String {
        val detail = firstFailureDetail(context, subId)
        // An empty detail comes from a missing subId, no matching failed row, or a row whose error
        // text gave nothing to show.
        return if (detail.isEmpty()) {
            context.getString(R.string.audio_upload_failed_dialog_message_no_detail)
        } else {
            context.getString(R.string.audio_upload_failed_dialog_message, detail)
        }
    }

    /**
     * Tries the stored fileName first, then the last segment of localFilePath, then a generic
     * string. Empty strings are skipped at each step.
     */
    @JvmStatic
    fun displayFileName(context: Context, entry: MediaUploadEntry?): String {
        val fromStoredName = entry?.fileName
            ?.takeIf { it.isNotEmpty() }
            ?.let(::audioDisplayFileName)
        if (fromStoredName != null) return fromStoredName

        val fromPath = entry?.localFilePath
            ?.takeIf { it.isNotEmpty() }
            ?.let { File(it).name }
            ?.let(::audioDisplayFileName)
        if (fromPath != null) return fromPath

        return context.getString(R.string.audio_upload_failed_unknown_file)
    }

    @JvmStatic
    fun displaySpeciesName(context: Context, entry: MediaUploadEntry?): String {
        val speciesCode = entry?.speciesCode
        if (speciesCode.isNullOrEmpty()) {
            return context.getString(R.string.audio_upload_failed_unknown_species)
        }

        val locale = EBirdUtils.taxonomyLocale(context)
        // Looks for a name in the taxonomy locale first, then in any locale. If neither query has
        // a non-empty common name, the raw species code is returned.
        val localized = localizedTaxonForSpecies(speciesCode, locale)
            ?: localizedTaxonForSpecies(speciesCode, null)

        return localized?.commonName?.takeIf { it.isNotEmpty() } ?: speciesCode
    }

    /**
     * Builds up to four parts (duration, size, time, date), each added only when available, joined
     * with " • ". Returns an empty string when none is available, for example for a null entry.
     */
    @JvmStatic
    fun displayMetadata(context: Context, entry: MediaUploadEntry?): String {
        val parts = mutableListOf<String>()

        val durationMs = extractDurationMs(entry)
        if (durationMs > 0) {
            parts.add(formatAudioTime(durationMs))
        }

        val fileSize = fileSizeFromEntryOrDisk(entry)
        if (fileSize > 0) {
            parts.add(Formatter.formatFileSize(context, fileSize))
        }

        // The time and date come from the file's last-modified time on disk, not from any field of
        // the entry; a missing file drops both parts.
        val file = entry?.localFilePath
            ?.let { File(it) }
            ?.takeIf { it.exists() && it.lastModified() > 0 }
        if (file != null) {
            val lastModified = Date(file.lastModified())
            val timeFormat = SimpleDateFormat("h:mm a", Locale.getDefault())
            val dateFormat = SimpleDateFormat("d MMM yyyy", Locale.getDefault())
            parts.add(timeFormat.format(lastModified))
            parts.add(dateFormat.format(lastModified))
        }

        return parts.joinToString(" • ")
    }

    /**
     * Checks run in this order: empty text, the terms phrase in the raw text, the title from a
     * JSON body, and finally the raw text unchanged.
     */
    @JvmStatic
    fun userFacingError(context: Context, errorMessage: String?): String {
        val raw = errorMessage?.takeIf { it.isNotEmpty() }
            ?: return context.getString(R.string.audio_upload_failed_unknown_error)

        if (raw.contains(TERMS_ERROR)) {
            return context.getString(R.string.audio_upload_failed_terms_message)
        }

        val jsonTitle = parseJsonErrorTitle(raw)
        if (!jsonTitle.isNullOrEmpty()) {
            if (jsonTitle.contains(TERMS_ERROR)) {
                return context.getString(R.string.audio_upload_failed_terms_message)
            }
            return jsonTitle
        }

        return raw
    }

    private fun firstFailureDetail(context: Context, subId: String?): String {
        if (subId.isNullOrEmpty()) return ""

        // If several failed rows share the subId, the detail comes from whichever one querySingle
        // returns.
        val entry = SQLite.select()
            .from(MediaUploadEntry::class.java)
            .where(`MediaUploadEntry$Table`.subId.eq(subId))
            .and(`MediaUploadEntry$Table`.status.eq(MediaUploadEntry.STATUS_FAILED))
            .querySingle()
        return entry?.let { userFacingError(context, it.errorMessage) }.orEmpty()
    }

    private fun localizedTaxonForSpecies(
        speciesCode: String,
        locale: String?
    ): LocalizedTaxon? {
        // Only commonName is selected, so the other fields of the returned LocalizedTaxon are not
        // filled by this query.
        val base = SQLite
            .select(`LocalizedTaxon$Table`.commonName)
            .from(LocalizedTaxon::class.java)
            .where(`LocalizedTaxon$Table`.speciesCode.eq(speciesCode))

        // With no locale, any row for the species may match.
        return if (locale.isNullOrEmpty()) {
            base.querySingle()
        } else {
            base.and(`LocalizedTaxon$Table`.locale.eq(locale)).querySingle()
        }
    }

    /**
     * Parses from the first '{' to the end. For example, 'HTTP 400 {"errors":[{"title":"Bad
     * file"}]}' gives "Bad file". With no brace, or no errors array, first object or title, the
     * result is null.
     */
    private fun parseJsonErrorTitle(raw: String): String? {
        val start = raw.indexOf('{')
        if (start < 0) return null
        // The return null statements inside this inline lambda exit parseJsonErrorTitle directly;
        // malformed JSON throws and becomes null through getOrNull.
        return runCatching {
            val jsonPart = raw.substring(start)
            val json = JSONObject(jsonPart)
            val array = json.optJSONArray("errors") ?: return null
            val first = array.optJSONObject(0) ?: return null
            first.optString("title", "").takeIf { it.isNotEmpty() }
        }.getOrNull()
    }

    /**
     * Returns 0 for a missing path or file, unreadable metadata or a non-numeric duration, and
     * displayMetadata then leaves the duration out.
     */
    private fun extractDurationMs(entry: MediaUploadEntry?): Long {
        val path = entry?.localFilePath?.takeIf { it.isNotEmpty() } ?: return 0L
        val file = File(path)
        if (!file.exists()) return 0L

        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?: 0L
        } catch (_: Exception) {
            0L
        } finally {
            // Release failures are ignored
            runCatching { retriever.release() }
        }
    }

    /**
     * Truncates to whole seconds. For example, 3,725,000 ms is 3725 s, which gives 1 h, 2 min and
     * 5 s, shown as "1:02:05". 65,400 ms gives "1:05", and the hours field appears only when it is
     * above zero.
     */
    private fun formatAudioTime(durationMs: Long): String {
        val totalSeconds = durationMs / 1000
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60

        return if (hours > 0) {
            String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.getDefault(), "%d:%02d", minutes, seconds)
        }
    }

    private fun fileSizeFromEntryOrDisk(entry: MediaUploadEntry?): Long {
        if (entry == null) return 0L
        // A positive stored size wins; the file length on disk is only a fallback. A missing path
        // or file gives 0, and the size is then left out.
        if (entry.fileSize > 0) return entry.fileSize

        val path = entry.localFilePath
        if (path != null) {
            val file = File(path)
            if (file.exists()) return file.length()
        }
        return 0L
    }

    /**
     * Paths are turned into absolute form because deleteIfUnprotected compares file.absolutePath
     * against this set.
     */
    private fun activeUploadPaths(excludedEntry: MediaUploadEntry? = null): Set<String> =
        SQLite.select()
            .from(MediaUploadEntry::class.java)
            .where(`MediaUploadEntry$Table`.status.notEq(MediaUploadEntry.STATUS_FAILED))
            .and(`MediaUploadEntry$Table`.status.notEq(MediaUploadEntry.STATUS_COMPLETE))
            .queryList()
            .filterNot { entry ->
                excludedEntry != null && isSameUploadAs(entry, excludedEntry)
            }
            .mapNotNull { entry -> entry.localFilePath?.takeIf { it.isNotEmpty() } }
            .map { File(it).absolutePath }
            .toSet()

    private fun clearMediaInfoForEntry(
        context: Context,
        entry: MediaUploadEntry,
        protectedPaths: Set<String>
    ) {
        // Shared-audio rows and their files go first, then the upload file, then same-named files
        // in the shared_audio folder. Every deletion checks the same protected set.
        deleteSharedAudioEntriesForUpload(entry, protectedPaths)

        val uploadFile = entry.localFilePath
            ?.takeIf { it.isNotEmpty() }
            ?.let(::File)

        if (uploadFile != null) {
            deleteIfUnprotected(uploadFile, protectedPaths)
            deleteRelatedSharedAudioFiles(context, uploadFile, protectedPaths)
        }
    }

    private fun deleteSharedAudioEntriesForUpload(
        uploadEntry: MediaUploadEntry,
        protectedPaths: Set<String>
    ) {
        // Without a positive submissionId and a species code, no SharedAudioEntry rows can be
        // matched, so none are touched.
        if (uploadEntry.submissionId <= 0L || uploadEntry.speciesCode.isNullOrEmpty()) {
            return
        }

        SQLite
            .select()
            .from(SharedAudioEntry::class.java)
            .where(`SharedAudioEntry$Table`.submissionId.eq(uploadEntry.submissionId))
            .and(`SharedAudioEntry$Table`.speciesCode.eq(uploadEntry.speciesCode))
            .queryList()
            .forEach { entry ->
                entry.localPath
                    ?.takeIf { it.isNotEmpty() }
                    ?.let(::File)
                    ?.let { deleteIfUnprotected(it, protectedPaths) }

                entry.trimmedPath
                    ?.takeIf { it.isNotEmpty() }
                    ?.let(::File)
                    ?.let { deleteIfUnprotected(it, protectedPaths) }

                // The row is deleted even when its files were kept because an active upload
                // protects them.
                entry.delete()
            }
    }

    private fun deleteRelatedSharedAudioFiles(
        context: Context,
        uploadFile: File,
        protectedPaths: Set<String>
    ) {
        val sharedDir = File(context.filesDir, "shared_audio")
        // Applies only when the upload file sits directly inside shared_audio, not in a subfolder.
        if (!sharedDir.exists() || !uploadFile.isInDirectory(sharedDir)) {
            return
        }

        // For example, "trimmed_rec1.m4a" gives the base name "rec1", so rec1 and trimmed_rec1
        // files with any extension in shared_audio are deleted unless protected.
        val baseName = uploadFile.nameWithoutExtension.removePrefix("trimmed_")
        sharedDir.listFiles()
            ?.filter { file ->
                file.nameWithoutExtension == baseName ||
                    file.nameWithoutExtension == "trimmed_$baseName"
            }
            ?.forEach { file ->
                deleteIfUnprotected(file, protectedPaths)
            }
    }

    private fun deleteIfUnprotected(file: File, protectedPaths: Set<String>) {
        if (file.absolutePath !in protectedPaths && file.exists()) {
            file.delete()
        }
    }

    /**
     * Canonical forms resolve ".." and symbolic links before the parents are compared; an I/O
     * error while resolving counts as not inside.
     */
    private fun File.isInDirectory(directory: File): Boolean =
        runCatching { canonicalFile.parentFile == directory.canonicalFile }.getOrDefault(false)

    /**
     * Compares field values rather than object identity, so a row that is reloaded from the
     * database still matches the entry passed in.
     */
    private fun isSameUploadAs(entry: MediaUploadEntry, other: MediaUploadEntry): Boolean =
        entry.subId == other.subId &&
            entry.submissionId == other.submissionId &&
            entry.speciesCode == other.speciesCode &&
            entry.localFilePath == other.localFilePath

    /**
     * Only the URI key is checked; the other shared-audio keys do not affect the result.
     */
    private fun hasActiveImport(context: Context): Boolean =
        Utilities.getPrefs(context).getString("edu.nornedor.birds.ebird.shared_audio_uri", null) != null

    /**
     * Removes every shared-audio key in one editor; apply() writes to disk asynchronously, but
     * reads that follow see the removals at once.
     */
    @JvmStatic
    fun clearAudioSharePrefs(context: Context) {
        val editor = Utilities.getPrefs(context).edit()
        editor.remove("edu.nornedor.birds.ebird.shared_audio_uri")
        editor.remove("edu.nornedor.birds.ebird.shared_audio_file_name")
        editor.remove("edu.nornedor.birds.ebird.shared_audio_file_size")
        editor.remove("edu.nornedor.birds.ebird.shared_audio_duration_ms")
        editor.remove("edu.nornedor.birds.ebird.shared_audio_date")
        editor.remove("edu.nornedor.birds.ebird.shared_audio_species_code")
        editor.remove("edu.nornedor.birds.ebird.shared_audio_species_name")
        editor.remove("edu.nornedor.birds.ebird.shared_audio_species_sci_name")
        editor.remove("edu.nornedor.birds.ebird.shared_audio_local_path")
        editor.remove("edu.nornedor.birds.ebird.shared_audio_trimmed_path")
        editor.remove("edu.nornedor.birds.ebird.shared_audio_media_notes")
        editor.remove("edu.nornedor.birds.ebird.shared_audio_recorder")
        editor.apply()
    }
}
