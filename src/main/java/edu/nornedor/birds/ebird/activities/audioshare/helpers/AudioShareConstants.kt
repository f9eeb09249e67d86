package edu.nornedor.birds.ebird.activities.audioshare.helpers

/**
 * Constants and helpers shared across the "Share Audio" feature.
 */
internal const val FILE_SIZE_WARNING_BYTES = 500L * 1024 * 1024

private val UUID_PREFIX_PATTERN = Regex("^[0-9a-f]{8}_")

/**
 * Format a millisecond duration as `m:ss`; minutes are not wrapped into hours.
 */
internal fun formatAudioTime(ms: Long): String {
    // Integer division truncates, e.g. 61,999 ms gives 61 s and formats as "1:01".
    val totalSeconds = (ms / 1000).toInt()
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    // Minutes grow past 59, so 3,600,000 ms formats as "60:00".
    return "%d:%02d".format(minutes, seconds)
}

/**
 * Strip the 9-char `[0-9a-f]{8}_` UUID prefix that
 * [AudioFileProcessingUtils.copyAudioToCache] prepends, for display only.
 * Pure: no I/O, safe to call from Compose composition. Internal only.
 *
 * Example: `"a1b2c3d4_native_condor.mp3"` -> `"native_condor.mp3"`.
 */
internal fun audioDisplayFileName(fileName: String?): String =
    when {
        fileName.isNullOrEmpty() -> ""
        // The check sees only the 8 lowercase hex chars and underscore, so a user name that begins
        // that way is shortened too.
        UUID_PREFIX_PATTERN.containsMatchIn(fileName) -> fileName.substring(9) // 8 hex + "_"
        else -> fileName
    }
