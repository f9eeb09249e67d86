package edu.nornedor.birds.ebird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.util.List;

/**
 * The program as Android starts it: the Application, then the manifest's launcher activity, each
 * activity it starts in turn. Also the start command (README): each screen reached is saved as a
 * PNG in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStartTest {

    @Test
    public void programStartsToTheHomeScreen() throws IOException {
        AppFlow flow = new AppFlow();
        Activity last = flow.startToHome();
        System.out.println("screens: " + flow.screens);
        assertEquals(List.of("FeatureStart", "IntroActivity", "HomeActivity", "AuthenticationActivity"), flow.screens.subList(0, 4));
        assertEquals("HomeActivity", last.getClass().getSimpleName());
        assertTrue(last.findViewById(R.id.bottomMenuContainer).isShown());
        for (int label : new int[] {R.id.startActivityText, R.id.checklistText, R.id.exploreText, R.id.myebirdText, R.id.settingsText}) {
            assertTrue(((TextView) last.findViewById(label)).getText().length() > 0);
        }
        assertEquals("testbirder", edu.nornedor.birds.ebirdcore.models.User.getAllUsers(RuntimeEnvironment.getApplication()).get(0).getUsername());
    }
}
