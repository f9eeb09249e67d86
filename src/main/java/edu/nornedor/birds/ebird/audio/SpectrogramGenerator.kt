/*
 * Turns an audio file into a grayscale spectrogram bitmap. generate checks the file, then runs
 * four stages in order. decodeAudio feeds the first audio track through MediaExtractor and
 * MediaCodec into mono float PCM. resample brings that PCM to 22050 Hz. processWithModel slides a
 * 512-sample window through the UiSpectrogram model to get 257 values per frame, and renderBitmap
 * draws them with time on x and band on y.
 */
package edu.nornedor.birds.ebird.audio

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import edu.nornedor.birds.ebird.audio.ml.UiSpectrogram
import edu.nornedor.birds.ebird.audio_engine.AudioEngine
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.tensorflow.lite.DataType
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

object SpectrogramGenerator {

    /**
     * Cap on decoded mono samples, counted after channels are averaged; decoding stops once it is
     * reached.
     */
    private const val MAX_DECODE_SAMPLES = 39690000 // 30 min at 22050Hz
    private const val FFT_SAMPLE_SIZE = 512
    private const val MAX_BITMAP_COLUMNS = 3000
    /**
     * A 512-point FFT has 512/2 + 1 = 257 frequency bins.
     */
    private const val FREQ_BAND_COUNT = 257
    private const val CONTRAST = 1.1f

    const val HOP_LENGTH = 256
    const val TARGET_SAMPLE_RATE = 22050

    /**
     * Assumes the default hop. For example, a width of 3000 gives 3000 * 256 * 1000 / 22050 =
     * 34829 ms, using integer division.
     */
    fun bitmapDurationMs(bitmapWidth: Int): Long {
        return (bitmapWidth.toLong() * HOP_LENGTH * 1000L) / TARGET_SAMPLE_RATE
    }

    /**
     * Throws SpectrogramException before any decoding if the path is missing or unreadable.
     */
    suspend fun generate(context: Context, filePath: String): Bitmap = withContext(Dispatchers.Default) {
        val audioFile = File(filePath)
        if (!audioFile.exists() || !audioFile.canRead()) {
            throw SpectrogramException("File not found or not readable: $filePath")
        }

        val pcm = decodeAudio(filePath)
        val downsampled = resample(pcm.samples, pcm.sampleRate)
        val freqData = processWithModel(context, downsampled)
        renderBitmap(freqData.data, freqData.width, freqData.height)
    }

    // --- Private Helpers ---

    private data class PcmResult(val samples: FloatArray, val sampleRate: Int)

    /**
     * The codec is stopped and released before the extractor. The returned rate comes from the
     * decoder's output format, not from the track format.
     */
    private suspend fun decodeAudio(filePath: String): PcmResult = withContext(Dispatchers.IO) {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(filePath)
            // Picks the first track whose MIME type starts with "audio/".
            val trackIndex = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw SpectrogramException("No audio track found")

            extractor.selectTrack(trackIndex)
            val format = extractor.getTrackFormat(trackIndex)
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

            val codec = MediaCodec.createDecoderByType(mime)
            try {
                codec.configure(format, null, null, 0)
                codec.start()

                val samples = drainDecoder(extractor, codec, channels)
                PcmResult(samples, codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE))
            } finally {
                codec.stop()
                codec.release()
            }
        } finally {
            extractor.release()
        }
    }

    private suspend fun drainDecoder(
        extractor: MediaExtractor,
        codec: android.media.MediaCodec,
        channels: Int
    ): FloatArray = withContext(Dispatchers.IO) {
        val bufferInfo = android.media.MediaCodec.BufferInfo()
        // Starting capacity is 15 s of 44.1 kHz audio; the array grows as needed and is trimmed at
        // the end.
        var allSamples = FloatArray(15 * 44100)
        var inputDone = false
        var totalSamples = 0

        // Feeding input and draining output alternate, each waiting up to 10000 µs per call. The
        // loop ends on the end-of-stream flag, on reaching MAX_DECODE_SAMPLES, or when the
        // coroutine is cancelled.
        while (isActive) {
            if (!inputDone) {
                val inputIndex = codec.dequeueInputBuffer(10000)
                if (inputIndex >= 0) {
                    val buffer = codec.getInputBuffer(inputIndex)!!
                    val sampleSize = extractor.readSampleData(buffer, 0)
                    // A negative size means the extractor has no more samples, so an empty
                    // end-of-stream buffer is queued once.
                    if (sampleSize < 0) {
                        codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        codec.queueInputBuffer(inputIndex, 0, sampleSize, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }

            val outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10000)
            // Negative indices, such as timeouts or format changes, carry no buffer to release, so
            // the loop just tries again.
            if (outputIndex < 0) continue

            if (bufferInfo.size > 0) {
                val outputBuffer = codec.getOutputBuffer(outputIndex)!!
                // The channel count is read from the codec's current output format for each
                // buffer, not taken from the channels argument.
                val pcm = extractPcm(outputBuffer, bufferInfo.size, codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
                val remaining = MAX_DECODE_SAMPLES - totalSamples
                val toCopy = pcm.size.coerceAtMost(remaining)
                // Grows to the larger of the exact need or double the size. For example, capacity
                // 661500, 660000 samples held and 2048 new samples need 662048, so the array grows
                // to 1323000.
                if (allSamples.size < totalSamples + toCopy) {
                    allSamples = allSamples.copyOf((totalSamples + toCopy).coerceAtLeast(allSamples.size * 2))
                }
                System.arraycopy(pcm, 0, allSamples, totalSamples, toCopy)
                totalSamples += toCopy
            }
            codec.releaseOutputBuffer(outputIndex, false)
            // Checked after the buffer is released, so the final buffer's samples are still kept.
            if (bufferInfo.flags and android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            if (totalSamples >= MAX_DECODE_SAMPLES) break
        }

        allSamples.copyOf(totalSamples)
    }

    /**
     * Reads 16-bit little-endian samples from position 0 and scales them to about -1..1.
     * Interleaved channels are averaged into one mono value; for example, 8 stereo bytes give 4
     * shorts and 2 output samples.
     */
    private fun extractPcm(buffer: ByteBuffer, size: Int, channels: Int): FloatArray {
        buffer.position(0)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        val sampleCount = size / 2
        return if (channels == 1) {
            FloatArray(sampleCount) { buffer.short / 32767f }
        } else {
            FloatArray(sampleCount / channels) { _ ->
                var sum = 0f
                for (ch in 0 until channels) {
                    sum += buffer.short / 32767f
                }
                sum / channels
            }
        }
    }

    private fun resample(samples: FloatArray, sampleRate: Int): FloatArray {
        return when (sampleRate) {
            TARGET_SAMPLE_RATE -> samples
            // 44.1 kHz is exactly double the target, so it goes to the engine's resampler. Other
            // rates, and 44.1 kHz where the engine's native library is missing, use linear
            // interpolation.
            44100 -> try {
                AudioEngine.resample(samples)
            } catch (e: LinkageError) {
                linearResample(samples, sampleRate)
            }
            else -> linearResample(samples, sampleRate)
        }
    }

    /**
     * Each output sample interpolates between its two nearest input samples. For example, at 48000
     * Hz the ratio is about 2.1769. Output 1 then sits at position 2.1769, mixing input[2] at
     * weight 0.8231 with input[3] at weight 0.1769. The last positions fall back to the final
     * input sample.
     */
    private fun linearResample(input: FloatArray, inputRate: Int): FloatArray {
        val ratio = inputRate.toDouble() / TARGET_SAMPLE_RATE
        val outSamples = (input.size / ratio).toInt()
        val output = FloatArray(outSamples)
        for (i in output.indices) {
            val pos = i * ratio
            val idx = pos.toInt()
            val frac = (pos - idx).toFloat()
            output[i] = if (idx + 1 < input.size) {
                input[idx] * (1f - frac) + input[idx + 1] * frac
            } else {
                input[idx.coerceAtMost(input.size - 1)]
            }
        }
        return output
    }

    private data class FreqData(val data: ShortArray, val width: Int, val height: Int)

    private fun processWithModel(context: Context, samples: FloatArray): FreqData {
        /**
         * Inputs shorter than 512 samples make this negative. That still yields one frame,
         * zero-padded.
         */
        val maxBound = samples.size - FFT_SAMPLE_SIZE
        var hop = HOP_LENGTH
        // Widen the hop so the column count stays within MAX_BITMAP_COLUMNS
        if ((maxBound / hop).coerceAtLeast(0) + 1 > MAX_BITMAP_COLUMNS) {
            // For example, 10 minutes at 22050 Hz is 13230000 samples, so maxBound is 13229488.
            // Dividing by 256 gives 51677 frames, which is over the limit. The hop becomes
            // 13229488 / 2999 = 4411, giving 2999 + 1 = 3000 frames.
            hop = (maxBound / (MAX_BITMAP_COLUMNS - 1)).coerceAtLeast(HOP_LENGTH)
        }
        val frames = (maxBound / hop).coerceAtLeast(0) + 1

        val data = ShortArray(frames * FREQ_BAND_COUNT)
        val model = UiSpectrogram.newInstance(context)
        val inBuffer = TensorBuffer.createFixedSize(intArrayOf(FFT_SAMPLE_SIZE), DataType.FLOAT32)

        try {
            for (f in 0 until frames) {
                val start = f * hop
                val floatSamples = FloatArray(FFT_SAMPLE_SIZE)
                // The last window can run past the end of the input; its unfilled tail stays zero.
                val toCopy = (samples.size - start).coerceAtMost(FFT_SAMPLE_SIZE)
                if (toCopy > 0) {
                    System.arraycopy(samples, start, floatSamples, 0, toCopy)
                }
                // The backing buffer is cleared so each frame loads into the same input tensor
                // from the start.
                inBuffer.buffer.clear()
                inBuffer.loadArray(floatSamples)
                val int32 = model.process(inBuffer).outputFeature0AsTensorBuffer.intArray
                for (bin in int32.indices) {
                    // Values are stored frame by frame, 257 per frame, and narrowed from Int to
                    // Short.
                    data[f * FREQ_BAND_COUNT + bin] = int32[bin].toShort()
                }
            }
        } finally {
            model.close()
        }

        return FreqData(data, frames, FREQ_BAND_COUNT)
    }

    /**
     * Transposes the frame-major data into row-major pixels, with bin 0 in the top row. Values are
     * clamped to 0..255, scaled by CONTRAST and inverted, so 0 is white. For example, v = 200
     * becomes 220 and then gray 35.
     */
    private fun renderBitmap(data: ShortArray, width: Int, height: Int): Bitmap {
        val pixels = IntArray(width * height)
        for (x in 0 until width) {
            for (y in 0 until height) {
                val i = x * height + y
                val v = (if (i < data.size) data[i].toInt().coerceIn(0, 255) else 0)
                val boosted = (v * CONTRAST).toInt().coerceIn(0, 255)
                val gray = 255 - boosted
                pixels[y * width + x] = Color.rgb(gray, gray, gray)
            }
        }
        // RGB_565 holds 16 bits per pixel, which is enough for a gray image.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.RGB_565)
    }
}
