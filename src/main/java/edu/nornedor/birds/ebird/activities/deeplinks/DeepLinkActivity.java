/*
 * Routes an incoming link to one of the app's screens by the value of its "target" query
 * parameter, then finishes itself so it does not stay in back navigation. onCreate calls
 * handleFirebaseDeepLink, which reads the intent's data URI and starts the matching activity. For
 * the settings and packs targets, the home screen is brought forward first so it sits underneath;
 * an unrecognised target opens only home. If there is no URI or no target parameter, nothing is
 * launched.
 */
package edu.nornedor.birds.ebird.activities.deeplinks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import edu.nornedor.birds.ebird.activities.HomeActivity;
import edu.nornedor.birds.ebird.activities.MyChecklistsTabbedActivity;
import edu.nornedor.birds.ebird.activities.SettingsTabActivity;
import edu.nornedor.birds.ebird.activities.explore.ExploreActivityV2;
import edu.nornedor.birds.ebird.activities.myebird.MyEbirdExoticsActivity;
import edu.nornedor.birds.ebird.activities.packs.PacksActivity;

public class DeepLinkActivity extends Activity {

    // Keys
    private static final String CHECKLISTS = "checklists";
    private static final String PACKS = "packs";
    private static final String EXPLORE = "explore";
    private static final String MY_EBIRD = "myebird";
    private static final String SETTINGS = "settings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handleFirebaseDeepLink();

        // This activity sets no layout and runs no other code, so it finishes at once; activities
        // it started stay open, and back never returns here.
        finish();
    }

    private void handleFirebaseDeepLink() {
        Uri firebaseDeepLink = getIntent().getData();

        if (firebaseDeepLink != null) {
            // getQueryParameter returns the decoded value, so a link ending in "?target=packs"
            // gives "packs" and selects the PACKS case.
            String deepLinkTarget = firebaseDeepLink.getQueryParameter("target");

            if (deepLinkTarget != null) {
                switch (deepLinkTarget) {
                    case MY_EBIRD:
                        startActivity(new Intent(this, MyEbirdExoticsActivity.class));
                        break;
                    case EXPLORE:
                        startActivity(new Intent(this, ExploreActivityV2.class));
                        break;
                    case SETTINGS:
                        // Home is started before settings so that settings opens on top, and back
                        // from settings returns to home.
                        startHomeActivity();
                        startActivity(new Intent(this, SettingsTabActivity.class));
                        break;
                    case CHECKLISTS:
                        startActivity(new Intent(this, MyChecklistsTabbedActivity.class));
                        break;
                    case PACKS:
                        startHomeActivity();
                        startActivity(new Intent(this, PacksActivity.class));
                        break;
                    default:
                        // Any other value, such as "Packs" with a capital letter, only brings the
                        // home screen forward.
                        startHomeActivity();
                }
            }
        }
    }

    // Brings an existing home activity to the front instead of stacking a new one
    private void startHomeActivity() {
        Intent homeIntent = new Intent(this, HomeActivity.class);
        // If no home instance exists yet, the intent still starts a new one.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(homeIntent);
    }
}
