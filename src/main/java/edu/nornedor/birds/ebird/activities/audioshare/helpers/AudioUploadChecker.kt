package edu.nornedor.birds.ebird.activities.audioshare.helpers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.text.format.Formatter
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/** Provides network and file-size information used by the audio submission screens. */
class AudioUploadChecker @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /** Returns true when the active network uses cellular transport. */
    fun isOnCellularNetwork(): Boolean {
        // Returns false if the service, the active network or its capabilities are missing, so
        // being offline counts as not cellular.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    /**
     * Returns the combined audio file size for the submission in bytes.
     *
     * Sums the byte counts of every audio entry of the submission.
     */
    fun getTotalAudioFileSize(submissionId: Long): Long {
        // A new manager is built on each call, so the sizes are read fresh every time.
        val audioListManager = SharedAudioListManager(context)
        var total = 0L
        // If the submission has no files, the map is empty and the total stays 0.
        for (entry in audioListManager.getForSubmission(submissionId)) {
            total += entry.fileSize
        }
        return total
    }

    /** Formats [bytes] as a human-readable file size string (e.g. "12 MB"). */
    fun formatFileSize(bytes: Long): String =
        Formatter.formatShortFileSize(context, bytes)
}
