/*
 * Calls one licence endpoint through HttpURLConnection. A GET reads the JSON preference, and a PUT
 * with an empty body records agreement. Both calls go through openConnection for headers and
 * timeouts and through readResponse for body text. They run on Dispatchers.IO and disconnect in
 * finally on every path. Any status outside 200..299 becomes an IOException that carries the code
 * and the response body.
 */
package edu.nornedor.birds.ebird.activities.audioshare.medialicence

import edu.nornedor.birds.ebirdcore.EBirdCoreConstants
import edu.nornedor.birds.ebirdcore.network.EBirdJsonRequest

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Applies separately to the connect phase and the read phase, so a stalled server fails a call
 * after 15 seconds in either phase.
 */
private const val CONNECT_TIMEOUT_MS = 15_000

private const val READ_TIMEOUT_MS = 15_000

/**
 * Repository for the audio/photo media licence agreement endpoint:
 *
 *   GET  /v2/ref/prefs/media-license  →  current licence preference
 *   PUT  /v2/ref/prefs/media-license  →  agree to latest licence
 *
 * Uses [HttpURLConnection] directly.
 */
class MediaLicensePreferenceRepository @Inject constructor() {

    /**
     * Lazy, so the URL is built once on first use and then shared by both the GET and the PUT.
     */
    private val mediaLicenseUrl: String by lazy {
        EBirdJsonRequest.uriBuilder(EBirdJsonRequest.EBirdApiVersion.VERSION_2_0)
                .appendPath("ref")
                .appendPath("prefs")
                .appendPath("media-license")
                .build()
                .toString()
    }

    /**
     * GET the current media-licence preference. Throws [IOException] on
     * non-2xx HTTP responses or socket failure.
     */
    suspend fun getMediaLicensePreference(authToken: String): MediaLicensePreference =
            withContext(Dispatchers.IO) {
                val connection = openConnection("GET", authToken)
                try {
                    val code = connection.responseCode
                    // The body is read before the status check so the error message can include
                    // it; readResponse switches to the error stream for non-2xx codes.
                    val body = readResponse(connection)
                    if (code !in 200..299) {
                        throw IOException("Media license check failed: HTTP $code $body")
                    }
                    // Missing fields fall back to defaults, so {} gives empty ids and
                    // hasSignedLatest false. A body that is not JSON throws JSONException, not
                    // IOException, and callers receive that through onError.
                    val json = JSONObject(body)
                    MediaLicensePreference(
                            userId = json.optString("userId", ""),
                            mediaLicenseId = json.optString("currentLicense", ""),
                            hasSignedLatest = json.optBoolean("hasSignedLatest", false)
                    )
                } finally {
                    connection.disconnect()
                }
            }

    /**
     * PUT to record agreement to the latest media licence. Throws
     * [IOException] on non-2xx.
     */
    suspend fun signLatestMediaLicense(authToken: String) {
        withContext(Dispatchers.IO) {
            val connection = openConnection("PUT", authToken)
            try {
                // Send an empty request body.
                connection.doOutput = true
                // Declares a zero-length body, so Content-Length 0 is sent and the stream is not
                // buffered; writing any bytes here would throw.
                connection.setFixedLengthStreamingMode(0)
                connection.outputStream.use { it.write(ByteArray(0)) }
                val code = connection.responseCode
                if (code !in 200..299) {
                    // The response body is read only on failure, to go into the message; a
                    // successful PUT's body is ignored.
                    val body = readResponse(connection)
                    throw IOException("Media license agreement failed: HTTP $code $body")
                }
            } finally {
                connection.disconnect()
            }
        }
    }

    private fun openConnection(method: String, authToken: String): HttpURLConnection {
        val connection = URL(mediaLicenseUrl).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("X-eBirdApiToken", EBirdCoreConstants.getApiKey())
        // The token is inserted verbatim after "Basic", with no encoding applied here.
        connection.setRequestProperty("Authorization", "Basic $authToken")
        return connection
    }

    private fun readResponse(connection: HttpURLConnection): String {
        // Any failure while getting the stream yields "", so the error message can still be built.
        // If errorStream is null, it falls back to inputStream.
        val stream = try {
            if (connection.responseCode in 200..299) connection.inputStream
            else connection.errorStream ?: connection.inputStream
        } catch (t: Throwable) { null } ?: return ""
        return BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { it.readText() }
    }
}
