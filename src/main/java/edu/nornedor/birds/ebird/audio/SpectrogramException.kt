/*
 * An exception type that carries only a message string, with no cause attached.
 */
package edu.nornedor.birds.ebird.audio

class SpectrogramException(message: String) : Exception(message)
