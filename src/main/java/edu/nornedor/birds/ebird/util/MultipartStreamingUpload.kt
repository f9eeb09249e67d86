package edu.nornedor.birds.ebird.util

import edu.nornedor.birds.android.commons.util.Log
import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * Uploads a file via multipart/form-data POST.
 * Policy fields are built in memory; the file itself
 * is streamed from disk via FileInputStream.
 */
object MultipartStreamingUpload {

    private const val BUFFER_SIZE = 8192
    private const val CONNECT_TIMEOUT_MS = 30_000
    private const val READ_TIMEOUT_MS = 300_000
    private const val CRLF = "\r\n"

    data class UploadResult(val statusCode: Int, val responseBody: String) {
        val isSuccess: Boolean get() = statusCode in 200..299
    }

    /**
     * Uploads [file] by POSTing a multipart/form-data request with the policy
     * fields and the file as the last part. Returns the HTTP status code and response body.
     *
     * @param uploadUrl  target URL
     * @param policyFields  form fields written before the file part
     * @param file  local file to stream from disk
     * @param fileName  value for the Content-Disposition filename attribute
     * @param contentType  MIME type for the file part header
     * @throws java.io.IOException on any network or I/O failure
     */
    fun upload(
        uploadUrl: String,
        policyFields: Map<String, String>,
        file: File,
        fileName: String,
        contentType: String
    ): UploadResult {
        // The random suffix makes it unlikely the boundary occurs inside a field value or the file
        // bytes, which would end a part early.
        val boundary = "----eBirdUpload${UUID.randomUUID().toString().replace("-", "")}"

        val fieldsHeader = buildFieldParts(policyFields, boundary)
        val filePartHeader = buildFilePartHeader(boundary, fileName, contentType)
        // The leading CRLF ends the file data, and the trailing "--" marks the final boundary.
        val footer = "${CRLF}--${boundary}--${CRLF}"

        // Counts UTF-8 bytes, not chars, because fixed-length mode needs the exact body size. If
        // the file changes size before streaming ends, the bytes sent no longer match this total.
        val totalContentLength = fieldsHeader.toByteArray(Charsets.UTF_8).size +
                filePartHeader.toByteArray(Charsets.UTF_8).size +
                file.length() +
                footer.toByteArray(Charsets.UTF_8).size

        val url = URL(uploadUrl)
        Log.d(
            "MultipartStreamingUpload: start host=${url.host} file=$fileName " +
            "fileBytes=${file.length()} totalBodyBytes=$totalContentLength fieldCount=${policyFields.size}"
        )
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                // Streams the body without buffering it in memory. The bytes written below must
                // add up to exactly totalContentLength.
                setFixedLengthStreamingMode(totalContentLength)
            }

            // The write order must match the order summed in totalContentLength: fields, file
            // header, file bytes, footer.
            connection.outputStream.use { out ->
                out.write(fieldsHeader.toByteArray(Charsets.UTF_8))
                out.write(filePartHeader.toByteArray(Charsets.UTF_8))
                streamFile(file, out)
                out.write(footer.toByteArray(Charsets.UTF_8))
                out.flush()
            }

            val statusCode = connection.responseCode
            // A failure while reading the body is swallowed, so the status code is still returned
            // with an empty body.
            val body = try {
                if (statusCode in 200..299) {
                    connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                } else {
                    // errorStream can be null when the server sends no body, which gives an empty
                    // string.
                    connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                }
            } catch (_: Exception) {
                ""
            }
            Log.d("MultipartStreamingUpload: response host=${url.host} file=$fileName status=$statusCode")
            return UploadResult(statusCode, body)
        } finally {
            // Runs both after a response and when an IOException is thrown.
            connection.disconnect()
        }
    }

    /**
     * Each field is a boundary line, a header, a blank line and the value plus CRLF. An empty map
     * gives an empty string, so the file part comes first.
     */
    private fun buildFieldParts(fields: Map<String, String>, boundary: String): String {
        val sb = StringBuilder()
        for ((name, value) in fields) {
            sb.append("--$boundary$CRLF")
            sb.append("Content-Disposition: form-data; name=\"$name\"$CRLF")
            sb.append(CRLF)
            sb.append(value)
            sb.append(CRLF)
        }
        return sb.toString()
    }

    private fun buildFilePartHeader(boundary: String, fileName: String, contentType: String): String {
        return "--$boundary$CRLF" +
                "Content-Disposition: form-data; name=\"file\"; filename=\"$fileName\"$CRLF" +
                "Content-Type: $contentType$CRLF" +
                CRLF
    }

    private fun streamFile(file: File, outputStream: OutputStream) {
        file.inputStream().use { input ->
            val buffer = ByteArray(BUFFER_SIZE)
            var bytesRead: Int
            while (input.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
            }
        }
    }
}
