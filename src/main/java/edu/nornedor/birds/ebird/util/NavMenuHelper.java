/*
 * The navigation drawer of the older main screens: its header shows the signed-in account, and its
 * items open the main screens or the account picker.
 */
package edu.nornedor.birds.ebird.util;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.HomeActivity;
import edu.nornedor.birds.ebird.activities.MyChecklistsTabbedActivity;
import edu.nornedor.birds.ebird.activities.SettingsTabActivity;
import edu.nornedor.birds.ebirdcore.activities.AccountSelectionActivity;
import edu.nornedor.birds.ebirdcore.models.User;

public class NavMenuHelper {

    private static final int ITEM_START = Menu.FIRST;
    private static final int ITEM_MY_CHECKLISTS = Menu.FIRST + 1;
    private static final int ITEM_SETTINGS = Menu.FIRST + 2;
    private static final int ITEM_ACCOUNT = Menu.FIRST + 3;

    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final NavigationView navigationView;
    private TextView headerUsername;
    private String newUsername = "";

    public NavMenuHelper(Activity activity, DrawerLayout drawerLayout, NavigationView navigationView) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.navigationView = navigationView;
    }

    /**
     * Fills the drawer (when its layout gave it no menu) and routes item taps. The item of the
     * screen that is already open only closes the drawer.
     */
    public void handleNavMenu() {
        Menu menu = navigationView.getMenu();
        if (menu.size() == 0) {
            menu.add(Menu.NONE, ITEM_START, 0, R.string.start);
            menu.add(Menu.NONE, ITEM_MY_CHECKLISTS, 1, R.string.my_checklists);
            menu.add(Menu.NONE, ITEM_SETTINGS, 2, R.string.settings);
            menu.add(Menu.NONE, ITEM_ACCOUNT, 3, R.string.pref_category_account);
        }
        if (navigationView.getHeaderCount() == 0) {
            headerUsername = new TextView(activity);
            int padding = Utilities.dpToPx(16, activity);
            headerUsername.setPadding(padding, padding * 2, padding, padding);
            headerUsername.setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleMedium);
            navigationView.addHeaderView(headerUsername);
        }
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                drawerLayout.closeDrawer(GravityCompat.START);
                Class<? extends Activity> target = targetOf(item.getItemId());
                if (target != null && !target.isInstance(activity)) {
                    Intent intent = new Intent(activity, target);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.startActivity(intent);
                }
                return target != null;
            }
        });
        updateUserAfterAccountChange();
    }

    /**
     * Shows the current account in the drawer header; called as the drawer starts to open.
     */
    public void updateFields() {
        if (headerUsername != null) {
            headerUsername.setText(newUsername);
        }
    }

    /**
     * Re-reads the signed-in account, which may have been switched on another screen.
     */
    public void updateUserAfterAccountChange() {
        User user = User.getCurrentUser(activity);
        newUsername = user == null || user.getUsername() == null ? "" : user.getUsername();
        updateFields();
    }

    /**
     * The account name read by the last updateUserAfterAccountChange; empty when signed out.
     */
    public String getNewUsername() {
        return newUsername;
    }

    private static Class<? extends Activity> targetOf(int itemId) {
        switch (itemId) {
            case ITEM_START:
                return HomeActivity.class;
            case ITEM_MY_CHECKLISTS:
                return MyChecklistsTabbedActivity.class;
            case ITEM_SETTINGS:
                return SettingsTabActivity.class;
            case ITEM_ACCOUNT:
                return AccountSelectionActivity.class;
            default:
                return null;
        }
    }
}
