/*
 * The user's media-licence preference as GET /v2/ref/prefs/media-license answers it: the user, the
 * id of the current licence and whether the user has agreed to that latest licence.
 */
package edu.nornedor.birds.ebird.activities.audioshare.medialicence

data class MediaLicensePreference(
    val userId: String,
    val mediaLicenseId: String,
    val hasSignedLatest: Boolean,
) {
    /** The licence the user is asked to agree to (the server's "currentLicense"). */
    val currentLicense: String get() = mediaLicenseId
}
