/*
 * Writes the part of an audio file between two times to a new file, for the audio-share trim
 * screen. A wav source keeps its own format: the PCM frames of the range are copied and the header
 * is rewritten with the new sizes. An mp3 source is decoded and written as 16-bit (or float) PCM
 * wav. Other sources (m4a, aac in mp4) are copied sample by sample into a new mp4 container
 * without re-encoding, starting at the sync sample at or before the start time. The decode and
 * remux paths use MediaExtractor, MediaCodec and MediaMuxer; under Robolectric they run only on
 * the formats and codecs a test registers with its shadows.
 */
package edu.nornedor.birds.ebird.audio

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stateless: each call opens and releases its own files, extractor, codec and muxer, so calls
 * share only the constants below.
 */
object AudioTrimmer {

    /** A selection within this many ms of both ends counts as the whole clip. */
    private const val FULL_RANGE_TOLERANCE_MS = 10L
    /**
     * How long, in microseconds, each codec dequeue waits (10 ms) before returning a negative
     * index so the drain loop can go round again.
     */
    private const val CODEC_TIMEOUT_US = 10_000L
    /**
     * Remux sample buffer of 1 shl 20 = 1,048,576 bytes, used when the track format gives no
     * maximum input size.
     */
    private const val DEFAULT_SAMPLE_BUFFER = 1 shl 20
    private const val WAV_FORMAT_PCM = 1
    private const val WAV_FORMAT_FLOAT = 3
    /**
     * Size of a wav header with a 16-byte fmt chunk: 12 bytes of RIFF and WAVE, 8 + 16 for fmt, 8
     * for the data chunk header.
     */
    private const val WAV_HEADER_BYTES = 44

    /** True when [startMs]..[endMs] covers the whole clip of [durationMs], so nothing needs cutting. */
    fun isFullRange(startMs: Long, endMs: Long, durationMs: Long): Boolean =
        startMs <= FULL_RANGE_TOLERANCE_MS && endMs >= durationMs - FULL_RANGE_TOLERANCE_MS

    /**
     * Writes [startMs]..[endMs] of [sourcePath] to [outputPath] and returns [outputPath]. Throws
     * [AudioTrimException] for an empty or negative range, a range past the end of the audio, a
     * missing source or a file that cannot be read or written; a partly written output is deleted.
     */
    suspend fun trimAudio(sourcePath: String, outputPath: String, startMs: Long, endMs: Long): String =
        withContext(Dispatchers.IO) {
            // Checked before any file is touched, so a bad range fails even for a missing source;
            // 0 to 0 is rejected as empty.
            if (startMs < 0 || endMs <= startMs) {
                throw AudioTrimException("Invalid trim range: $startMs ms to $endMs ms")
            }
            val source = File(sourcePath)
            if (!source.isFile || !source.canRead()) {
                throw AudioTrimException("Audio file not found: ${source.name}")
            }
            val output = File(outputPath)
            // The wav and mp3 paths truncate the output when they open it, which would wipe the
            // source before it is read.
            if (output.absoluteFile == source.absoluteFile) {
                throw AudioTrimException("The trimmed file cannot replace its source")
            }
            // The result is ignored; a folder that could not be made shows up as a write failure
            // in the generic catch below.
            output.absoluteFile.parentFile?.mkdirs()
            try {
                // The extension alone picks the path, ignoring case, so "CALL.WAV" is trimmed as
                // wav; the contents are not sniffed.
                when (source.extension.lowercase()) {
                    "wav" -> trimWav(source, output, startMs, endMs)
                    "mp3" -> decodeToWav(source, output, startMs, endMs)
                    else -> remuxToMp4(source, output, startMs, endMs)
                }
            } catch (e: CancellationException) {
                // Caught before the generic Exception clause, which would otherwise wrap the
                // cancellation and hide it from the coroutine; the partial file is still removed.
                output.delete()
                throw e
            } catch (e: AudioTrimException) {
                // Errors already raised as AudioTrimException keep their own message for the trim
                // screen.
                output.delete()
                throw e
            } catch (e: Exception) {
                output.delete()
                // Anything else, such as an IOException or a media framework exception, is wrapped
                // with the source's name and the cause attached.
                throw AudioTrimException("Failed to trim ${source.name}: ${e.message}", e)
            }
            outputPath
        }

    // --- wav: copy the frames of the range, rewrite the header ---

    private class WavLayout(val fmt: ByteArray, val dataOffset: Long, val dataSize: Long) {
        /**
         * Little-endian view over the fmt body: the sample rate is the int at offset 4, the block
         * align (bytes per frame over all channels) the short at offset 12.
         */
        private val header = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN)
        val sampleRate: Int get() = header.getInt(4)
        val blockAlign: Int get() = header.getShort(12).toInt() and 0xFFFF
    }

    private fun trimWav(source: File, output: File, startMs: Long, endMs: Long) {
        RandomAccessFile(source, "r").use { input ->
            val layout = readWavLayout(input)
            // Guards the division below; a zeroed fmt chunk would otherwise divide by zero.
            if (layout.sampleRate <= 0 || layout.blockAlign <= 0) {
                throw AudioTrimException("Unsupported wav format in ${source.name}")
            }
            // Whole frames only; a trailing partial frame is never copied. Example: 1,000,003 data
            // bytes at block align 4 give 250,000 frames.
            val totalFrames = layout.dataSize / layout.blockAlign
            // Milliseconds to frames, rounding down. Example at 44,100 Hz: 1,500 ms gives frame
            // 66,150 and 3,000 ms gives 132,300.
            val startFrame = startMs * layout.sampleRate / 1000
            // An end past the recording is cut back to its last frame; only a start at or past the
            // end, or a range that rounds to no frames, throws.
            val endFrame = minOf(endMs * layout.sampleRate / 1000, totalFrames)
            if (startFrame >= totalFrames || endFrame <= startFrame) {
                throw AudioTrimException("The trim range lies outside the recording")
            }
            // Example: (132,300 - 66,150) frames × 4 bytes for 16-bit stereo = 264,600 bytes.
            val newDataSize = (endFrame - startFrame) * layout.blockAlign
            FileOutputStream(output).use { fos ->
                val out = BufferedOutputStream(fos)
                // The source fmt chunk is reused byte for byte, so the trim keeps the format; the
                // final size is known before copying.
                writeWavHeader(out, layout.fmt, newDataSize)
                input.seek(layout.dataOffset + startFrame * layout.blockAlign)
                copyBytes(input, out, newDataSize)
                // RIFF chunks are padded to an even length; writeWavHeader counts the pad in the
                // RIFF size but not in the data size.
                if (newDataSize % 2 == 1L) out.write(0)
                out.flush()
                fos.fd.sync()
            }
        }
    }

    /** Walks the RIFF chunks for "fmt " and "data"; a data size past the end of file is cut to it. */
    private fun readWavLayout(input: RandomAccessFile): WavLayout {
        val tag = ByteArray(4)
        input.seek(0)
        input.readFully(tag)
        // Offsets 0..3 must read RIFF and 8..11 WAVE; the declared size between them is skipped.
        if (String(tag, Charsets.US_ASCII) != "RIFF") throw AudioTrimException("Not a RIFF wav file")
        input.skipBytes(4)
        input.readFully(tag)
        if (String(tag, Charsets.US_ASCII) != "WAVE") throw AudioTrimException("Not a RIFF wav file")
        var fmt: ByteArray? = null
        // Each chunk starts with an 8-byte id and size, so the loop stops when fewer than 8 bytes
        // remain.
        while (input.filePointer + 8 <= input.length()) {
            input.readFully(tag)
            // RandomAccessFile reads big-endian; reversing gives the little-endian RIFF size, and
            // the mask keeps sizes of 2 GiB and more positive.
            val size = Integer.reverseBytes(input.readInt()).toLong() and 0xFFFFFFFFL
            val id = String(tag, Charsets.US_ASCII)
            val bodyStart = input.filePointer
            when (id) {
                "fmt " -> {
                    // The fields read later reach byte 14; a longer body, such as 18 bytes with an
                    // extension size, is kept whole.
                    if (size < 16) throw AudioTrimException("Broken wav format chunk")
                    fmt = ByteArray(size.toInt()).also { input.readFully(it) }
                }
                "data" -> {
                    val format = fmt ?: throw AudioTrimException("wav data comes before its format")
                    // Found data ends the walk. Example: a declared size of 1,000,000 with 600,000
                    // bytes left in the file gives 600,000.
                    return WavLayout(format, bodyStart, minOf(size, input.length() - bodyStart))
                }
            }
            // Skips the body plus a pad byte after an odd size; this also passes an fmt chunk just
            // read and chunks such as LIST.
            input.seek(bodyStart + size + (size and 1L))
        }
        throw AudioTrimException("No audio data in wav file")
    }

    private fun writeWavHeader(out: OutputStream, fmt: ByteArray, dataSize: Long) {
        val fmtPadded = fmt.size + (fmt.size and 1)
        // Counts everything after the first 8 bytes. Example with a 16-byte fmt and 264,600 data
        // bytes: 4 + 24 + 264,608 = 264,636, the file length 264,644 minus 8.
        val riffSize = 4L + (8 + fmtPadded) + (8 + dataSize + (dataSize and 1L))
        val header = ByteBuffer.allocate(12 + 8 + fmtPadded + 8).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray(Charsets.US_ASCII)).putInt(riffSize.toInt())
        header.put("WAVE".toByteArray(Charsets.US_ASCII))
        header.put("fmt ".toByteArray(Charsets.US_ASCII)).putInt(fmt.size).put(fmt)
        if (fmt.size % 2 == 1) header.put(0)
        header.put("data".toByteArray(Charsets.US_ASCII)).putInt(dataSize.toInt())
        out.write(header.array())
    }

    private fun copyBytes(input: RandomAccessFile, out: OutputStream, count: Long) {
        val buffer = ByteArray(64 * 1024)
        var left = count
        while (left > 0) {
            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
            if (read < 0) throw IOException("wav ends early")
            out.write(buffer, 0, read)
            left -= read
        }
    }

    // --- mp3: decode the range to PCM wav ---

    private fun decodeToWav(source: File, output: File, startMs: Long, endMs: Long) {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(source.absolutePath)
            val track = selectAudioTrack(extractor, source)
            val format = extractor.getTrackFormat(track)
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            val codec = MediaCodec.createDecoderByType(mime)
            try {
                codec.configure(format, null, null, 0)
                codec.start()
                // Decoding starts at the sync sample at or before the start; frames before the
                // start are dropped later by their timestamps.
                extractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                RandomAccessFile(output, "rw").use { out ->
                    out.setLength(0)
                    // Placeholder, because rate, channels, encoding and byte count are known only
                    // after decoding; the real header of equal length overwrites it.
                    out.write(ByteArray(WAV_HEADER_BYTES))
                    val pcm = drainRange(extractor, codec, format, out, startMs * 1000, endMs * 1000)
                    // No decoded frame fell inside the range.
                    if (pcm.bytes == 0L) throw AudioTrimException("The trim range lies outside the recording")
                    if (pcm.bytes % 2 == 1L) out.write(0)
                    out.seek(0)
                    // canonicalWavHeader uses a 16-byte fmt, so its header is exactly
                    // WAV_HEADER_BYTES long and does not overrun the data.
                    out.write(canonicalWavHeader(pcm))
                    out.fd.sync()
                }
            } finally {
                // A failing stop is swallowed so release still runs and any earlier error is the
                // one that propagates.
                runCatching { codec.stop() }
                codec.release()
            }
        } finally {
            extractor.release()
        }
    }

    /**
     * Starts from the input track and is updated when the decoder reports its output format; bytes
     * counts the PCM written, without header or pad.
     */
    private class PcmInfo(var sampleRate: Int, var channels: Int, var isFloat: Boolean, var bytes: Long = 0)

    /** Feeds the decoder and writes the frames whose time falls in [startUs, endUs). */
    private fun drainRange(
        extractor: MediaExtractor,
        codec: MediaCodec,
        inputFormat: MediaFormat,
        out: RandomAccessFile,
        startUs: Long,
        endUs: Long,
    ): PcmInfo {
        val pcm = PcmInfo(
            inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
            inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
            isFloat = false,
        )
        val info = MediaCodec.BufferInfo()
        var inputDone = false
        while (true) {
            if (!inputDone) {
                val inIndex = codec.dequeueInputBuffer(CODEC_TIMEOUT_US)
                if (inIndex >= 0) {
                    val buffer = codec.getInputBuffer(inIndex)!!
                    val size = extractor.readSampleData(buffer, 0)
                    // Input ends at the extractor's end or at the first sample after endUs, which
                    // was read but is queued as an empty end-of-stream buffer.
                    if (size < 0 || extractor.sampleTime > endUs) {
                        codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        // The sample time travels with the data, so each output buffer carries the
                        // time writeFramesInRange counts frames from.
                        codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }
            // Output is polled on every pass, even after input ends, until the decoder returns the
            // end-of-stream buffer.
            val outIndex = codec.dequeueOutputBuffer(info, CODEC_TIMEOUT_US)
            if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                val f = codec.outputFormat
                pcm.sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                pcm.channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                // Float only when the decoder says so; otherwise the output is taken as 16-bit
                // integers.
                pcm.isFloat = f.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                    f.getInteger(MediaFormat.KEY_PCM_ENCODING) == android.media.AudioFormat.ENCODING_PCM_FLOAT
                continue
            }
            // Other negative indices, such as the timeout, just go round the loop.
            if (outIndex < 0) continue
            if (info.size > 0) {
                val buffer = codec.getOutputBuffer(outIndex)!!
                writeFramesInRange(buffer, info, pcm, out, startUs, endUs)
            }
            // Each dequeued buffer goes back to the codec, empty ones included.
            codec.releaseOutputBuffer(outIndex, false)
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
        }
        return pcm
    }

    private fun writeFramesInRange(
        buffer: ByteBuffer,
        info: MediaCodec.BufferInfo,
        pcm: PcmInfo,
        out: RandomAccessFile,
        startUs: Long,
        endUs: Long,
    ) {
        // Bytes per frame over all channels: 16-bit stereo is 2 × 2 = 4, float stereo 2 × 4 = 8.
        val frameBytes = pcm.channels * (if (pcm.isFloat) 4 else 2)
        val frames = info.size / frameBytes
        var first = 0
        var last = frames
        for (i in 0 until frames) {
            // Example at 44,100 Hz, buffer time 0, startUs 10,000: frames 0..440 fall before the
            // start, frame 441 lands exactly on 10,000, so first becomes 441.
            val t = info.presentationTimeUs + i * 1_000_000L / pcm.sampleRate
            if (t < startUs) first = i + 1
            // The first frame at or after endUs ends the kept run, so the range is half-open.
            if (t >= endUs) { last = i; break }
        }
        if (last <= first) return
        val bytes = ByteArray((last - first) * frameBytes)
        // Codec data starts at info.offset; get then reads exactly last - first frames.
        buffer.position(info.offset + first * frameBytes)
        buffer.get(bytes)
        out.write(bytes)
        pcm.bytes += bytes.size
    }

    private fun canonicalWavHeader(pcm: PcmInfo): ByteArray {
        val bits = if (pcm.isFloat) 32 else 16
        // Example for 44,100 Hz stereo 16-bit: block align 2 × 16 / 8 = 4, byte rate 44,100 × 4 =
        // 176,400.
        val blockAlign = pcm.channels * bits / 8
        val fmt = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putShort((if (pcm.isFloat) WAV_FORMAT_FLOAT else WAV_FORMAT_PCM).toShort())
            .putShort(pcm.channels.toShort())
            .putInt(pcm.sampleRate)
            .putInt(pcm.sampleRate * blockAlign)
            .putShort(blockAlign.toShort())
            .putShort(bits.toShort())
            .array()
        val header = java.io.ByteArrayOutputStream(WAV_HEADER_BYTES)
        writeWavHeader(header, fmt, pcm.bytes)
        return header.toByteArray()
    }

    // --- m4a and other mp4 audio: copy the samples of the range into a new container ---

    private fun remuxToMp4(source: File, output: File, startMs: Long, endMs: Long) {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(source.absolutePath)
            val track = selectAudioTrack(extractor, source)
            val format = extractor.getTrackFormat(track)
            // The track's maximum input size, at least 1, must hold one sample.
            val bufferSize = if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE).coerceAtLeast(1)
            } else {
                DEFAULT_SAMPLE_BUFFER
            }
            val muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            var written = 0
            try {
                // Tracks must be added before start; the source format is reused, so samples are
                // copied without re-encoding.
                val outTrack = muxer.addTrack(format)
                muxer.start()
                val startUs = startMs * 1000
                val endUs = endMs * 1000
                // Output starts on a sync sample, so it may begin up to one sync interval before
                // the chosen start.
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                val buffer = ByteBuffer.allocate(bufferSize)
                val info = MediaCodec.BufferInfo()
                var firstUs = -1L
                while (true) {
                    val size = extractor.readSampleData(buffer, 0)
                    if (size < 0) break
                    val time = extractor.sampleTime
                    if (time >= endUs) break
                    // Times are rebased to the first written sample. Example: a sync sample at
                    // 4,800,000 µs is written at 0, one at 4,823,220 µs at 23,220.
                    if (firstUs < 0) firstUs = time
                    val sync = extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
                    info.set(0, size, time - firstUs, if (sync) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                    muxer.writeSampleData(outTrack, buffer, info)
                    written++
                    extractor.advance()
                }
                // No sample before endUs was read; thrown before stop is called.
                if (written == 0) throw AudioTrimException("The trim range lies outside the recording")
                muxer.stop()
            } finally {
                // release also stops a started muxer; its own failure must not hide the one above.
                runCatching { muxer.release() }
            }
        } finally {
            extractor.release()
        }
    }

    private fun selectAudioTrack(extractor: MediaExtractor, source: File): Int {
        // The first track whose mime starts with audio/ wins, so a file with video yields its
        // audio.
        val track = (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        } ?: throw AudioTrimException("No audio track in ${source.name}")
        extractor.selectTrack(track)
        return track
    }
}
