/*
 * The spectrogram model of the audio screens, with the interface of an ML model binding:
 * newInstance, process (one frame of 512 samples in) and close. The first commit holds no model
 * file, so the frame is computed here: a Hann window, a 512-point FFT and the magnitude of the 257
 * bands from 0 Hz to half the sample rate, in dB relative to a full-scale sine, mapped from
 * -80..0 dB onto 0..255. SpectrogramGenerator draws these bytes as grey levels.
 */
package edu.nornedor.birds.ebird.audio.ml

import android.content.Context
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt
import org.tensorflow.lite.DataType
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

class UiSpectrogram private constructor() : AutoCloseable {

    /** The model's single output: 257 band levels, 0..255, as a UINT8 tensor. */
    class Outputs internal constructor(val outputFeature0AsTensorBuffer: TensorBuffer)

    private var closed = false
    private val re = DoubleArray(FRAME_SIZE)
    private val im = DoubleArray(FRAME_SIZE)

    /** Levels of one frame; a shorter input is padded with silence, a longer one cut to 512. */
    fun process(inputFeature0: TensorBuffer): Outputs {
        check(!closed) { "UiSpectrogram is closed" }
        val samples = inputFeature0.floatArray
        for (i in 0 until FRAME_SIZE) {
            re[i] = if (i < samples.size) samples[i] * WINDOW[i] else 0.0
            im[i] = 0.0
        }
        fft(re, im)
        val levels = IntArray(BAND_COUNT) { bin ->
            val magnitude = sqrt(re[bin] * re[bin] + im[bin] * im[bin]) / FULL_SCALE
            val db = 20.0 * log10(magnitude + 1e-12)
            (((db - MIN_DB) / -MIN_DB) * 255.0).toInt().coerceIn(0, 255)
        }
        val output = TensorBuffer.createFixedSize(intArrayOf(1, BAND_COUNT), DataType.UINT8)
        output.loadArray(levels)
        return Outputs(output)
    }

    override fun close() {
        closed = true
    }

    companion object {
        private const val FRAME_SIZE = 512
        private const val BAND_COUNT = FRAME_SIZE / 2 + 1
        private const val MIN_DB = -80.0

        /** A full-scale sine through the Hann window peaks at a quarter of the frame size. */
        private const val FULL_SCALE = FRAME_SIZE / 4.0

        private val WINDOW = DoubleArray(FRAME_SIZE) { 0.5 - 0.5 * cos(2.0 * PI * it / FRAME_SIZE) }

        @JvmStatic
        fun newInstance(@Suppress("UNUSED_PARAMETER") context: Context): UiSpectrogram = UiSpectrogram()

        /** In-place radix-2 FFT of a power-of-two length. */
        private fun fft(re: DoubleArray, im: DoubleArray) {
            val n = re.size
            var j = 0
            for (i in 1 until n) {
                var bit = n shr 1
                while (j and bit != 0) {
                    j = j xor bit
                    bit = bit shr 1
                }
                j = j xor bit
                if (i < j) {
                    var t = re[i]; re[i] = re[j]; re[j] = t
                    t = im[i]; im[i] = im[j]; im[j] = t
                }
            }
            var len = 2
            while (len <= n) {
                val angle = -2.0 * PI / len
                val wRe = cos(angle)
                val wIm = sin(angle)
                var start = 0
                while (start < n) {
                    var curRe = 1.0
                    var curIm = 0.0
                    for (k in 0 until len / 2) {
                        val a = start + k
                        val b = a + len / 2
                        val tRe = re[b] * curRe - im[b] * curIm
                        val tIm = re[b] * curIm + im[b] * curRe
                        re[b] = re[a] - tRe
                        im[b] = im[a] - tIm
                        re[a] += tRe
                        im[a] += tIm
                        val nextRe = curRe * wRe - curIm * wIm
                        curIm = curRe * wIm + curIm * wRe
                        curRe = nextRe
                    }
                    start += len
                }
                len = len shl 1
            }
        }
    }
}
