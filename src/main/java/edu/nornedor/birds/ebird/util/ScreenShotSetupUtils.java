/*
 * Prepares the app for screenshot builds by forcing a UI language and filling the database with
 * sample data, and does nothing unless the build type is "screenshots". The two-argument
 * setLanguage stores the language in a static field, and the one-argument form applies it. Data
 * loading is chained: the taxonomy loads first, and only its success callback triggers the
 * checklist, location and submission records built by the inherited helpers.
 */
package edu.nornedor.birds.ebird.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import edu.nornedor.birds.ebird.BuildConfig;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.Checklist;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.Taxonomy;

import java.util.Locale;

public class ScreenShotSetupUtils extends BaseDummyDataSetupUtils {
    /**
     * Shared across calls; the one-argument setLanguage needs it set first, because toLowerCase on
     * null throws.
     */
    private static String forceLanguageSetting;

    public static void setLanguage(Context context, String language){
        forceLanguageSetting=language;
        setLanguage(context);
    }
    public static void setLanguage(Context context){
        if(BuildConfig.BUILD_TYPE.equals("screenshots")){
            Resources baseResources = context.getResources();
            DisplayMetrics dm = baseResources.getDisplayMetrics();
            Configuration configuration = baseResources.getConfiguration();
            // The language code is lower-cased before the Locale is built; updateConfiguration
            // then changes the existing Resources in place.
            configuration.locale = new Locale(forceLanguageSetting.toLowerCase());
            baseResources.updateConfiguration(configuration, dm);
        }
    }

    public static void populateDBForScreenshots(final Context context){
        if(BuildConfig.BUILD_TYPE.equals("screenshots")){
            populateTaxonomy(context, new Taxonomy.TaxonomyListener() {
                @Override
                public void success(Taxonomy taxonomy) {
                    populateDBForScreenshotsNonTaxonomyData(context);
                }

                // A failed taxonomy load leaves the rest of the sample data unloaded.
                @Override
                public void failure(Taxonomy taxonomy) {

                }
            });
        }
    }
    protected static void populateDBForScreenshotsNonTaxonomyData(final Context context) {
        final Checklist checklist = getChecklist(context);
        // Without a checklist nothing is written.
        if (checklist != null) {
            final BirdingLocation pacificGroveGolfLinks = getPacificGroveGolfLinksLocation(context, checklist);
            final BirdingLocation seawatchSubmission = getPtPinosSeawatchOnly(context, checklist);
            populateDBForSeawatchSubmission(context, seawatchSubmission);
            populateDBForPacificGroveSubmission(context, pacificGroveGolfLinks);
        }
    }

}
