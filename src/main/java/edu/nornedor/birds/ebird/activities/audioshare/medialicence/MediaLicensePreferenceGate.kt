/*
 * Runs the repository's suspend calls in coroutines launched on a scope the caller supplies, and
 * reports each outcome through a callback instead of a return value. checkLatest hands the loaded
 * preference to PreferenceCallback, and signLatest signals ActionCallback once the agreement is
 * recorded. Each callback runs on the scope's dispatcher, because the repository leaves
 * Dispatchers.IO before it returns. Any Throwable other than cancellation goes to onError.
 */
package edu.nornedor.birds.ebird.activities.audioshare.medialicence

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Process-wide gate for the audio/photo media licence check. Results are
 * delivered through callbacks.
 */
@Singleton
class MediaLicensePreferenceGate @Inject constructor(
    private val repository: MediaLicensePreferenceRepository
) {

    interface PreferenceCallback {
        fun onLoaded(preference: MediaLicensePreference)
        fun onError(error: Throwable)
    }

    interface ActionCallback {
        fun onSuccess()
        fun onError(error: Throwable)
    }

    /** Fetch the user's current media-licence preference. */
    fun checkLatest(authToken: String, scope: CoroutineScope, callback: PreferenceCallback) {
        scope.launch {
            try {
                val preference = repository.getMediaLicensePreference(authToken)
                callback.onLoaded(preference)
            } catch (e: CancellationException) {
                // Rethrown rather than passed to onError, so cancelling the scope ends the
                // coroutine quietly instead of reporting a failure.
                throw e
            } catch (t: Throwable) {
                callback.onError(t)
            }
        }
    }

    /** Record the user's agreement to the latest media licence. */
    fun signLatest(authToken: String, scope: CoroutineScope, callback: ActionCallback) {
        scope.launch {
            try {
                repository.signLatestMediaLicense(authToken)
                callback.onSuccess()
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                callback.onError(t)
            }
        }
    }
}
