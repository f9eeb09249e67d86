package edu.nornedor.birds.ebird.util

import java.io.File
import java.security.MessageDigest

/**
 * Utility for computing MD5 digests. Uses streaming to avoid loading large files into memory.
 */
object Md5Utils {
    private const val BUFFER_SIZE = 8192

    /**
     * Streams [file] and returns its MD5 as a 32-char lowercase hex string.
     *
     * @throws java.io.IOException if the file cannot be read
     * @throws java.security.NoSuchAlgorithmException if MD5 is unavailable
     */
    fun computeFileMd5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(BUFFER_SIZE)
            var bytesRead: Int
            // read returns -1 only at end of stream, and only the first bytesRead bytes of the
            // buffer are valid on each pass.
            while (input.read(buffer).also { bytesRead = it } != -1) {
                digest.update(buffer, 0, bytesRead)
            }
        }
        // %02x keeps each byte's leading zero and prints negative bytes as two digits (-1 gives
        // "ff"), so 16 digest bytes always give 32 chars.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
