package edu.nornedor.birds.ebird.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;

import androidx.test.platform.app.InstrumentationRegistry;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import edu.nornedor.birds.ebird.AppFlow;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.Waits;
import edu.nornedor.birds.ebird.activities.SubmissionActivity;
import edu.nornedor.birds.ebird.activities.packs.PacksNoGPSActivity;
import edu.nornedor.birds.ebirdcore.models.Centroid;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.SubmissionSession;
import edu.nornedor.birds.ebirdcore.models.Taxonomy;

/** Quick start from the home screen's start button. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * AppFlow's start, with each activity paused and stopped (and destroyed when finished) once
     * another resumes in front of it, as Android does; Robolectric leaves them resumed, their
     * broadcast receivers still registered.
     */
    public static Activity startToHome() throws Exception {
        List<Activity> front = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
            public void onActivityResumed(Activity resumed) {
                for (Activity a : new ArrayList<>(front)) {
                    if (a == resumed) continue;
                    front.remove(a);
                    Instrumentation i = InstrumentationRegistry.getInstrumentation();
                    i.callActivityOnPause(a);
                    i.callActivityOnStop(a);
                    if (a.isFinishing()) i.callActivityOnDestroy(a);
                }
                if (!front.contains(resumed)) front.add(resumed);
            }
        });
        return new AppFlow().startToHome();
    }

    /**
     * The start, then the person leaves the app and comes back to home, which then checks the
     * taxonomy and loads it from the stand-in server (the first home after onboarding does not).
     */
    public static Activity startToHomeWithTaxonomy() throws Exception {
        Activity home = startToHome();
        Instrumentation i = InstrumentationRegistry.getInstrumentation();
        i.callActivityOnPause(home);
        i.callActivityOnResume(home);
        Waits.until("the taxonomy", () -> Taxonomy.getActiveVersion() != null);
        AppFlow.settle();
        return home;
    }

    /** From the program's start, the home screen's start button, to the new checklist it opens. */
    public static SubmissionActivity startChecklist() throws Exception {
        Activity home = startToHomeWithTaxonomy();
        home.findViewById(R.id.rapidstart_button).performClick();
        AppFlow.settle();
        Intent next = AppFlow.nextStarted(home);
        assertNotNull("the start button opens a screen", next);
        assertEquals(SubmissionActivity.class.getName(), next.getComponent().getClassName());
        SubmissionActivity checklist = (SubmissionActivity) AppFlow.open(next);
        AppFlow.settle();
        return checklist;
    }

    @Test
    public void startButtonWithFixOpensNewChecklistAtNearestPack() throws Exception {
        SubmissionActivity checklist = startChecklist();
        long id = checklist.getIntent().getLongExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", 0);
        Submission s = new SubmissionSession(id).getSubmission();
        assertTrue(s.offline);
        assertEquals(42.45, s.originalLat, 1e-6);
        assertNotNull(s.getLocation().getChecklist());
        assertTrue(!checklist.isFinishing());
    }

    @Test
    public void withoutAFixThePersonPicksARegionAndTheChecklistStartsThere() throws Exception {
        Activity home = startToHome();
        System.setProperty("stub.location", "");
        home.findViewById(R.id.rapidstart_button).performClick();
        AppFlow.settle();
        AppFlow.dialogView(R.id.gpsOffChooseLocation).performClick();
        Intent pick = AppFlow.nextStarted(home);
        assertEquals(PacksNoGPSActivity.class.getName(), pick.getComponent().getClassName());
        AppFlow.open(pick);
        // A fresh install has no country regions (they come with the seed database), so the
        // person picks the installed pack's region; the screen returns it as it does on a tap.
        Centroid region = SQLite.select().from(Centroid.class).querySingle();
        shadowOf(home).receiveResult(pick, 100, new Intent().putExtra("CENTROID_ID", region._ID));
        AppFlow.settle();
        Intent next = AppFlow.nextStarted(home);
        assertEquals(SubmissionActivity.class.getName(), next.getComponent().getClassName());
        long id = next.getLongExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", 0);
        assertTrue(new SubmissionSession(id).getLocation().locationID.startsWith("RS_CENTROID"));
    }
}
