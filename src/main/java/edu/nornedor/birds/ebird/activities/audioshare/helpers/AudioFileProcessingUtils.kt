/*
 * Validates, sizes, reads metadata from and copies content URIs picked for audio sharing.
 * isValidAudioType and getFileSize check a URI before import. extractAudioMetadata combines the
 * provider's display name and size with the duration and date read by MediaMetadataRetriever.
 * copyAudioToCache writes the bytes under filesDir/shared_audio with a random 8-character prefix.
 * getFileSize, extractAudioMetadata and copyAudioToCache catch exceptions and return defaults or
 * null instead.
 */
package edu.nornedor.birds.ebird.activities.audioshare.helpers

import android.content.ContentResolver
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

object AudioFileProcessingUtils {

    private val VALID_MIME_TYPES = setOf(
            // Audio
            "audio/wav", "audio/x-wav", "audio/vnd.wave",
            "audio/mp3", "audio/mpeg",
            "audio/m4a", "audio/mp4", "audio/x-m4a",
            // Images
            "image/png", "image/jpeg", "image/jpg",
            "image/tiff",
            // Video
            "video/mp4", "video/x-m4v", "video/quicktime"
    )

    private val VALID_EXTENSIONS = setOf(
            "wav", "mp3", "m4a"
    )

    const val MAX_FILE_SIZE_BYTES = 534_773_760L
    const val MIN_FILE_SIZE_BYTES = 1024L

    @JvmStatic
    fun isValidAudioType(uri: Uri, contentResolver: ContentResolver): Boolean {
        val mimeType = contentResolver.getType(uri)
        // A listed MIME type is enough on its own; the extension check below runs only when the
        // provider reports no type or an unlisted one.
        if (mimeType != null && mimeType in VALID_MIME_TYPES) {
            return true
        }
        // Falls back to the last path segment, and rejects the URI when neither the path nor a
        // segment is available.
        val path = uri.path ?: uri.lastPathSegment ?: return false
        // Example: a path ending "call.M4A" gives "m4a" and is accepted, while a path with no dot
        // gives "" and is rejected.
        val extension = path.substringAfterLast('.', "").lowercase()
        return extension in VALID_EXTENSIONS
    }

    @JvmStatic
    fun getFileSize(uri: Uri, contentResolver: ContentResolver): Long {
        return try {
            // Uses the descriptor's stat size; a null descriptor or any exception yields 0.
            contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: 0L
        } catch (e: Exception) {
            0L
        }
    }

    @JvmStatic
    fun extractAudioMetadata(context: Context, uri: Uri): AudioMetadata {
        val contentResolver = context.contentResolver
        // These defaults are kept when the provider returns no cursor or no row, or lacks a column
        // (getColumnIndex then returns -1).
        var fileName = "audio_file"
        var fileSize = 0L

        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex >= 0) {
                    fileName = cursor.getString(nameIndex) ?: fileName
                }
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (sizeIndex >= 0) {
                    fileSize = cursor.getLong(sizeIndex)
                }
            }
        }

        var durationMs = 0L
        var dateMs = 0L

        // Retriever failures are swallowed, so the name and size above are still returned with
        // duration and date left at 0.
        try {
            val retriever = android.media.MediaMetadataRetriever()
            try {
                contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                    retriever.setDataSource(pfd.fileDescriptor)
                    durationMs = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)
                            ?.toLongOrNull() ?: 0L
                    // The date is kept only if parseDateFromMetadata recognises the string;
                    // otherwise dateMs stays 0.
                    retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DATE)
                            ?.let { dateMs = parseDateFromMetadata(it) }
                }
            } finally {
                // Released in finally even when setDataSource or extraction throws.
                retriever.release()
            }
        } catch (_: Exception) {
        }

        return AudioMetadata(fileName, fileSize, durationMs, dateMs)
    }

    @JvmStatic
    fun copyAudioToCache(context: Context, uri: Uri, fileName: String): String? {
        return try {
            // Files go to filesDir/shared_audio, which is created if missing.
            val destDir = File(context.filesDir, "shared_audio").also { it.mkdirs() }
            // name drops any directory part of the caller's fileName, so only the last segment is
            // used.
            val baseName = File(fileName).name
            val destFile = File(destDir, "${UUID.randomUUID().toString().take(8)}_$baseName")
            // Returns null without copying unless the canonical destination lies inside destDir.
            if (!destFile.canonicalPath.startsWith(destDir.canonicalPath + File.separator)) {
                return null
            }
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                FileOutputStream(destFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                    outputStream.flush()
                    // Syncs the data to storage before the path is returned, so later readers see
                    // the whole file.
                    outputStream.fd.sync()
                }
            } ?: return null
            // Returned only after the stream has been copied.
            destFile.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Tries each pattern in order and returns epoch milliseconds from the first one that parses,
     * or 0 when none does.
     */
    private fun parseDateFromMetadata(dateString: String): Long {
        val formats = arrayOf(
                "yyyyMMdd'T'HHmmss.SSS'Z'",
                "yyyyMMdd'T'HHmmss",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd"
        )
        for (format in formats) {
            try {
                SimpleDateFormat(format, Locale.US).apply {
                    // Only the pattern ending in a literal Z is read as UTC; the others use the
                    // device's default time zone.
                    if (format.endsWith("'Z'")) timeZone = TimeZone.getTimeZone("UTC")
                }.parse(dateString)?.let {
                    return it.time
                }
            } catch (_: Exception) {
            }
        }
        return 0L
    }

    /**
     * fileSize and durationMs are 0 when unknown; dateMs is 0 when the date is absent or cannot be
     * parsed.
     */
    data class AudioMetadata(
            val fileName: String,
            val fileSize: Long,
            val durationMs: Long,
            val dateMs: Long
    )
}
