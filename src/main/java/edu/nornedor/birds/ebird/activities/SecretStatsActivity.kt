/*
 * Shows a diagnostic screen with the taxonomy snapshot and language, counts of the current user's
 * saved submissions and synced locations, and the last stored error. onCreate fills every label
 * once by calling the query helpers below, which run DBFlow queries synchronously and filter by
 * the current user's ID. Click handlers reuse the same helpers to delete old or all saved
 * submissions and then refresh the submission label. A refresh button first gets an auth token and
 * then enqueues a one-time background worker that receives the token as input.
 */
package edu.nornedor.birds.ebird.activities

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.material.appbar.MaterialToolbar
import com.raizlabs.android.dbflow.sql.language.SQLite
import edu.nornedor.birds.android.commons.util.Log
import edu.nornedor.birds.android.commons.util.Utilities
import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.services.DailyPersLocCheckWorker
import edu.nornedor.birds.ebird.util.SubmissionUtils
import edu.nornedor.birds.ebird.util.Utils
import edu.nornedor.birds.ebirdcore.models.AuthenticationManager
import edu.nornedor.birds.ebirdcore.models.BirdingLocation
import edu.nornedor.birds.ebirdcore.models.`BirdingLocation$Table`
import edu.nornedor.birds.ebirdcore.models.BreedingCode
import edu.nornedor.birds.ebirdcore.models.`BreedingCode$Table`
import edu.nornedor.birds.ebirdcore.models.LocalizedTaxon
import edu.nornedor.birds.ebirdcore.models.Submission
import edu.nornedor.birds.ebirdcore.models.`Submission$Table`
import edu.nornedor.birds.ebirdcore.models.User
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil
import org.joda.time.DateTime
import java.util.Date
import java.util.Locale

class SecretStatsActivity : AppCompatActivity() {
    /**
     * Label prefixes: each one is joined with a computed value when a view's text is set.
     */
    var taxonomyText = "Taxonomy language: "
    var locationText = "Number of sync'd locations: "
    var submissionText = "Number of saved submissions: "
    /**
     * Replaced in onCreate with values from shared preferences; these empty values are never
     * shown.
     */
    var errorText: String? = ""
    var errorDate: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.secret_stats_activity)
        EdgeToEdgeUtil.insetEdges(findViewById<RelativeLayout>(R.id.rootLayout), true, true)

        val toolbar: MaterialToolbar = findViewById(R.id.statsToolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }

        supportActionBar?.setHomeAsUpIndicator(R.drawable.lichen_ic_arrow_left)

        // Data Snapshot Version
        val dataSnapshot = Utils.getTaxonomyVersionAndCheckDate(this)
        val kotlinVersionText: TextView = findViewById(R.id.kotlinVersionText)
        kotlinVersionText.text = dataSnapshot

        // Language
        val kotlinTaxonomyLocaleText: TextView = findViewById(R.id.kotlinTaxonomyLocaleText)
        kotlinTaxonomyLocaleText.text = taxonomyText + getRegionalisedLocale(getTaxonomyLocale())?.displayName

        // Submissions
        val submissionStatsText: TextView = findViewById(R.id.submissionStatsText)
        // Gives text such as "Number of saved submissions: 12 (3 older than a month)", where the
        // second count uses a cutoff one month before now.
        submissionStatsText.text = "${getSubmissionsCountString()} (${getSavedSubmissionToOneMonth(DateTime().minusMonths(1).toDate()).size} older than a month)"

        // Synced Locations
        val locationStatsText: TextView = findViewById(R.id.locationStatsText)
        val locationRefreshButton: ImageView = findViewById(R.id.locationRefreshButton)
        locationStatsText.text = getNumLocationsString()
        val progressBar: ProgressBar = findViewById(R.id.statsProgressBar)
        progressBar.visibility = View.GONE

        // UI logic for past submission deletions
        val deleteToMonthSubs: TextView = findViewById(R.id.deleteToMonthSubs)
        val deleteAllSubs: TextView = findViewById(R.id.deleteAllSubs)
        deleteToMonthSubs.setOnClickListener {
            // The cutoff is computed on each click, so it moves forward with the clock.
            val oneMonthDate = DateTime().minusMonths(1).toDate()
            val subs = getSavedSubmissionToOneMonth(oneMonthDate)
            Log.d(subs.size)
            // Deletion runs on the calling thread, one submission at a time. Afterwards the label
            // is reset without the "older than a month" part.
            if(subs.size > 0) {
                progressBar.visibility = View.VISIBLE
                for (sub in subs) {
                    SubmissionUtils.deleteSubmission(sub)
                }
                toast(this, "Older subs deleted")
                submissionStatsText.text = getSubmissionsCountString()
                progressBar.visibility = View.GONE
            } else {
                toast(this, "No older subs to delete")
            }
        }

        // Unlike the handler above, there is no date filter: every saved submission of the current
        // user that has an uploadId is deleted.
        deleteAllSubs.setOnClickListener {
            toast(this, "Deleting subs...")
            val subs = getAllSavedSubmission()
            if(subs.size > 0) {
                progressBar.visibility = View.VISIBLE
                for (sub in subs) {
                    SubmissionUtils.deleteSubmission(sub)
                }
                toast(this, "All subs deleted")
                submissionStatsText.text = getSubmissionsCountString()
                progressBar.visibility = View.GONE
            } else {
                toast(this, "No subs to delete")
            }
        }

        // Run the location refresh
        locationRefreshButton.setOnClickListener {
            //Authenticate
            val authTokenListener = object : AuthenticationManager.OnAuthTokenObtainedListener {
                // Runs only once a token is available; the token reaches the worker through its
                // input Data under the key "authToken".
                override fun onAuthTokenObtained(authToken: String) {
                    val authObj = Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                    val inputData = Data.Builder().run {
                        putString("authToken", authToken)
                        build()
                    }
                    val authWorker =
                        OneTimeWorkRequest.Builder(DailyPersLocCheckWorker::class.java).addTag("auth")
                            .setInputData(inputData).setConstraints(authObj).build()
                    // The request is tagged "auth" and needs a connected network, so WorkManager
                    // holds it until a connection exists.
                    WorkManager.getInstance(this@SecretStatsActivity).beginWith(authWorker)
                        .enqueue()
                }

                // A failure is only logged and nothing appears on screen.
                override fun onAuthTokenObtainFailed() {
                    Log.e("No Authentication Token available")
                }
            }

            val authManager = AuthenticationManager.getInstance(this)
            // The listener's callbacks decide whether the worker is enqueued at all.
            authManager.getCurrentUserAuthToken(
                "edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic",
                this,
                authTokenListener
            )
        }

        //Get the shared prefs for the last known error
        val sharedPrefs = Utilities.getPrefs(this)
        // If no error was ever stored, the defaults "Date" and "None" are displayed.
        errorDate = sharedPrefs.getString("LAST_KNOWN_ERROR_DATE", "Date")
        errorText = sharedPrefs.getString("LAST_KNOWN_ERROR", "None")

        //Show the last known error
        val lastKnownErrorDate: TextView = findViewById(R.id.lastKnownErrorDate)
        val lastKnownErrorText: TextView = findViewById(R.id.lastKnownErrorText)
        lastKnownErrorDate.text = errorDate
        lastKnownErrorText.text = errorText
    }

    fun getBreedingCodes() : List<BreedingCode> {
        // Returns only breeding codes whose displayOrder is greater than 4, e.g. 5 passes but 4
        // does not.
        return SQLite.select().from(BreedingCode::class.java).where(`BreedingCode$Table`.displayOrder.greaterThan(4)).queryList()
    }

    /**
     * Reads the first LocalizedTaxon row. If the table is empty, it returns an empty string, which
     * makes getRegionalisedLocale return null.
     */
    private fun getTaxonomyLocale() : String {
        val ret = SQLite.select().from(LocalizedTaxon::class.java).querySingle()
        ret?.let {
            return it.locale
        }
        return ""
    }

    /**
     * Returns null for an empty string; concatenating that null in onCreate makes the label end
     * with "null".
     */
    private fun getRegionalisedLocale(aLocaleString: String) : Locale? {
        if (aLocaleString.isNotEmpty()) {
            return if(aLocaleString.length > 2) {
                // Strings longer than two characters are split at the first separator into the
                // language and the region, e.g. "es_MX" gives language "es" and region "MX".
                // The locale is taken from the argument.
                val parts = aLocaleString.split('_', '-', limit = 2)
                Locale(parts[0], parts.getOrElse(1) { "" })
            } else {
                // For strings of one or two characters, the locale is built from the language
                // alone. The language is read again from the taxonomy table rather than taken from
                // the argument.
                Locale.Builder().setLanguage(getTaxonomyLocale()).build()
            }
        }
        return null
    }

    private fun getNumLocationsString() : String {
        // The count is the size of the whole loaded list, e.g. 7 rows give "Number of sync'd
        // locations: 7".
        return "$locationText${getNumLocations().size}"
    }

    fun getNumLocations() : List<BirdingLocation> {
        // Keeps only the current user's locations whose lastEdited is set, sorted by name in
        // ascending order; the caller uses only the list size.
        return SQLite.select().from(BirdingLocation::class.java).where(`BirdingLocation$Table`._userID.eq(User.getCurrentUser(this)._ID)).and(`BirdingLocation$Table`.lastEdited.isNotNull()).orderBy(`BirdingLocation$Table`.name, true).queryList()
    }

    private fun getSubmissionsCountString() : String {
        return submissionText + getAllSavedSubmission().size.toString()
    }

    /**
     * A saved submission is one belonging to the current user with a non-null uploadId; rows
     * without an uploadId are neither counted nor deleted here.
     */
    fun getAllSavedSubmission() : List<Submission> {
        return SQLite.select().from(Submission::class.java)
            .where(`Submission$Table`._userID.eq(User.getCurrentUser(this)._ID))
            .and(`Submission$Table`.uploadId.isNotNull()).queryList()
    }

    /**
     * Applies the same filter as getAllSavedSubmission and also requires startTime to be strictly
     * before d.
     */
    fun getSavedSubmissionToOneMonth(d: Date) : List<Submission> {
        return SQLite.select().from(Submission::class.java)
            .where(`Submission$Table`._userID.eq(User.getCurrentUser(this)._ID))
            .and(`Submission$Table`.uploadId.isNotNull())
            .and(`Submission$Table`.startTime.lessThan(d)).queryList()
    }

    /**
     * Shows a short toast with the given message.
     */
    fun toast(context: Context, message: CharSequence) {
        val duration = Toast.LENGTH_SHORT
        val toast = Toast.makeText(context, message, duration)
        toast.show()
    }

    /**
     * The Up arrow closes the activity. The method returns true for every item, so other menu
     * items are treated as handled even though nothing happens.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return true
    }
}
