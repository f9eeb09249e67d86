package edu.nornedor.birds.ebird;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The program as a person runs it from the launcher: each activity it starts is created in turn,
 * and what a person does there (the intro's Next, signing in, onboarding) is done. Each screen
 * reached is saved as a PNG in target/screens.
 */
public class AppFlow {

    /** The screens reached, in order. */
    public final List<String> screens = new ArrayList<>();

    public static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    public static Intent nextStarted(Activity activity) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next != null ? next : shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Shows the activity, saves its picture, does what a person would there (the intro's Next,
     * signing in), and returns the activity it starts next, if any.
     */
    public Activity follow(Activity activity) throws IOException {
        settle();
        String name = activity.getClass().getSimpleName();
        screens.add(name);
        save(activity, screens.size() + "-" + name);
        Intent next = nextStarted(activity);
        for (int page = 2; next == null && activity.findViewById(R.id.next) != null && page < 8; page++) {
            activity.findViewById(R.id.next).performClick();
            settle();
            next = nextStarted(activity);
            if (next == null) save(activity, screens.size() + "-" + name + "-" + page);
        }
        if (next == null && activity instanceof edu.nornedor.birds.ebirdcore.activities.AuthenticationActivity) {
            ((android.widget.EditText) activity.findViewById(R.id.etUsername)).setText("testbirder");
            ((android.widget.EditText) activity.findViewById(R.id.etPassword)).setText("chickadee");
            activity.findViewById(R.id.button_sign_in).performClick();
            Waits.until("signing in", activity::isFinishing);
            next = nextStarted(activity);
        }
        if (next == null && activity instanceof edu.nornedor.birds.ebird.activities.packs.PackWelcomeActivity) {
            // The person lets the app see where they are, keeps the offered names and settings,
            // asks for the packs near them, installs the suggested one and confirms.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
            System.setProperty("stub.location", "42.45,-76.48");
            int[] steps = {R.id.commonNamesContinueButton, R.id.reduced_settings_button,
                    R.id.viewNearbyPacksButton, R.id.suggestedPackInstallButton};
            for (int step = 0; step < steps.length; step++) {
                int id = steps[step];
                Waits.until("button " + step, () -> dialogView(id) != null);
                settle();
                save(activity, screens.size() + "-" + name + "-" + (step + 2));
                dialogView(id).performClick();
            }
            Waits.until("pack installed", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            save(activity, screens.size() + "-" + name + "-" + (steps.length + 2));
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            next = nextStarted(activity);
        }
        if (next == null) return null;
        try {
            return open(next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Creates, starts and resumes the activity an intent names, as Android would; an activity that
     * the manifest makes singleTask gets the intent in its open instance instead, if it has one,
     * which comes to the front again.
     */
    public static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Application app = RuntimeEnvironment.getApplication();
        if (app.getPackageManager().resolveActivity(intent, 0).activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            for (ActivityController<? extends Activity> old : opened) {
                Activity a = old.get();
                if (type.isInstance(a) && a.getApplication() == app && !a.isFinishing() && !a.isDestroyed()) {
                    Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(a);
                    if (stage == Stage.RESUMED) old.pause();
                    if (stage == Stage.STOPPED) old.restart().start();
                    old.newIntent(intent).resume();
                    return a;
                }
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // Once the next activity shows, Android pauses, stops and destroys the finished ones;
        // Robolectric leaves them resumed, their receivers still registered.
        for (Iterator<ActivityController<? extends Activity>> it = opened.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> old = it.next();
            if (old.get().isDestroyed()) {
                it.remove();
            } else if (old.get().isFinishing()) {
                old.pause().stop().destroy();
                it.remove();
            }
        }
        opened.add(controller);
        return controller.get();
    }

    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    /** The view with this id in the topmost showing dialog, if any. */
    public static View dialogView(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                View view = shown.get(i).findViewById(id);
                if (view != null && view.isShown()) return view;
            }
        }
        return null;
    }

    public static void save(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 1080, height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // Dialogs have windows of their own, drawn over the activity's.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            android.content.Context owner = dialog.getContext();
            while (!(owner instanceof Activity) && owner instanceof android.content.ContextWrapper) owner = ((android.content.ContextWrapper) owner).getBaseContext();
            if (dialog.isShowing() && owner == activity) dialog.getWindow().getDecorView().draw(canvas);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }


    /**
     * Starts the program from its launcher, as on a fresh install, and follows it through the intro,
     * sign-in (testbirder) and onboarding (with a location fix near Ithaca, NY and its pack
     * installed) to the home screen, which it returns.
     */
    public Activity startToHome() throws IOException {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        opened.clear();
        Activity activity;
        try {
            activity = open(launcher);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity last = activity;
        for (int i = 0; activity != null && i < 10; i++) {
            last = activity;
            activity = follow(activity);
        }
        return last;
    }

    /**
     * The program to its home screen. From now on an activity that finishes is paused, stopped and
     * destroyed once the next one shows, as Android does, also those the app opens itself; each
     * activity created goes into the list, for the test to end when it closes the app.
     */
    public static Activity homeEndingFinished(List<Activity> created) throws IOException {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (activity.isFinishing()) end(activity);
                });
            }

            @Override public void onActivityCreated(Activity activity, Bundle state) { created.add(activity); }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
        return new AppFlow().startToHome();
    }

    /** Pauses, stops and destroys the activity, unless it is destroyed already. */
    public static void end(Activity activity) {
        if (!activity.isDestroyed()) {
            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
            instrumentation.callActivityOnPause(activity);
            instrumentation.callActivityOnStop(activity);
            instrumentation.callActivityOnDestroy(activity);
        }
    }

    /** The person leaves the app and comes back to the activity. */
    public static void leaveAndReturn(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
    }
}
