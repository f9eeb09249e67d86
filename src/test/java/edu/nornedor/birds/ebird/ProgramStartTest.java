package edu.nornedor.birds.ebird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import edu.nornedor.birds.ebird.activities.FeatureStart;

/**
 * The program as Android starts it: the Application, then the manifest's launcher activity, each
 * activity it starts in turn. Also the start command (README): each screen reached is saved as a
 * PNG in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStartTest {

    private final List<String> screens = new ArrayList<>();

    private static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private static Intent nextStarted(Activity activity) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next != null ? next : shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Shows the activity, saves its picture, does what a person would there (the intro's Next,
     * signing in), and returns the activity it starts next, if any.
     */
    private Activity follow(Activity activity) throws IOException {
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
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The view with this id in the topmost showing dialog, if any. */
    private static View dialogView(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                View view = shown.get(i).findViewById(id);
                if (view != null && view.isShown()) return view;
            }
        }
        return null;
    }

    static void save(Activity activity, String name) throws IOException {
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

    @Test
    public void programStartsToTheHomeScreen() throws IOException {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launcher);
        Activity activity = Robolectric.buildActivity(FeatureStart.class, launcher).setup().get();
        Activity last = activity;
        for (int i = 0; activity != null && i < 10; i++) {
            last = activity;
            activity = follow(activity);
        }
        System.out.println("screens: " + screens);
        assertEquals(List.of("FeatureStart", "IntroActivity", "HomeActivity", "AuthenticationActivity"), screens.subList(0, 4));
        assertEquals("HomeActivity", last.getClass().getSimpleName());
        assertTrue(last.findViewById(R.id.bottomMenuContainer).isShown());
        assertEquals("testbirder", edu.nornedor.birds.ebirdcore.models.User.getAllUsers(RuntimeEnvironment.getApplication()).get(0).getUsername());
    }
}
