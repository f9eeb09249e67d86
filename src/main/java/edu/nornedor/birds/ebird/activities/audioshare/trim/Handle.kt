/*
 * Defines two internal constants, LEFT and RIGHT, that tell the two handles apart.
 */
package edu.nornedor.birds.ebird.activities.audioshare.trim

internal enum class Handle { LEFT, RIGHT }
