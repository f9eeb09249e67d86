package edu.nornedor.birds.ebird.activities.deeplinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A link ebirdapp://link?target=... opens the screen its target names; home, when started, is
 * brought to the front beneath it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {

    /** Opens the link as Android does (through the manifest) and lists the screens it starts. */
    private static List<String> open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        assertEquals(DeepLinkActivity.class.getName(), packages.resolveActivity(view, 0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(DeepLinkActivity.class, view).setup().get();
        assertTrue(activity.isFinishing());
        List<String> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotNull(next.getComponent().getClassName(), packages.resolveActivity(next, 0));
            // Robolectric hands back the latest first; home comes to the front, not anew.
            String screen = next.getComponent().getShortClassName().replaceFirst(".*\\.", "");
            assertEquals(screen.equals("HomeActivity"), (next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
            started.add(0, screen);
        }
        return started;
    }

    @Test
    public void eachTargetOpensItsScreen() {
        Map<String, List<String>> expected = Map.of(
                "checklists", List.of("MyChecklistsTabbedActivity"),
                "packs", List.of("HomeActivity", "PacksActivity"),
                "explore", List.of("ExploreActivityV2"),
                "myebird", List.of("MyEbirdExoticsActivity"),
                "settings", List.of("HomeActivity", "SettingsTabActivity"),
                "birds", List.of("HomeActivity"));
        expected.forEach((target, screens) -> assertEquals(target, screens, open("ebirdapp://link?target=" + target)));
        // A link without a target opens nothing.
        assertEquals(List.of(), open("ebirdapp://link"));
    }
}
