/*
 * Failure of an audio trim: a range outside the clip or empty, a missing or unreadable source, a
 * format the trimmer cannot cut. The trim screen shows its message to the user.
 */
package edu.nornedor.birds.ebird.audio

class AudioTrimException(message: String, cause: Throwable? = null) : Exception(message, cause)
