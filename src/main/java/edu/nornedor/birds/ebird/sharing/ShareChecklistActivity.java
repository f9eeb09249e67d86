/*
 * Lets the user build a list of user names as chips, then returns that list to the calling
 * activity. Names arrive as a comma-separated string in the launching intent, are typed into the
 * text field, or come from tapping a recent share in the list below. Every route lowercases each
 * name and appends it to both the chip group and usersList, and chipCounter tracks the count.
 * Removing one chip rebuilds the whole group from usersList, so chips and list stay in the same
 * order. Recent shares are read from shared preferences, trimmed, written back and shown newest
 * first.
 */
package edu.nornedor.birds.ebird.sharing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.BaseActivity;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ShareChecklistActivity extends BaseActivity {

    /**
     * Names currently shown as chips, in chip order; this list, not the chips themselves, is what
     * Done returns.
     */
    private ArrayList<String> usersList;
    /**
     * Shared by reference with the recycler adapter, so its order after loadRecentUsersArray is
     * the order shown on screen.
     */
    private ArrayList<SharingReferencedUsers> recentShares;
    /**
     * Kept equal to the number of chips; removeChip uses it to decide whether the container should
     * be hidden.
     */
    private int chipCounter = 0;
    private Activity activity;
    private ChipGroup chipGroup;
    private EditText editText;
    private ImageButton clearTextButton;
    private ObjectMapper objectMapper;
    /**
     * Wraps the chip group and delete-all button; it is shown only while at least one chip exists.
     */
    private LinearLayout cloudContainer;

    public ShareChecklistActivity() {
        recentShares = new ArrayList<>();
        usersList = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_checklists_activity);
        EdgeToEdgeUtil.insetEdges(findViewById(R.id.rootLayout), true, false);

        activity = this;

        // The launching intent must carry this bundle; if it is missing, the next line fails on a
        // null bundle.
        Bundle extras = getIntent().getBundleExtra("SHARING_INTENT");
        String extrasString = extras.getString("USERS", "");

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.lichen_ic_close);
        }

        cloudContainer = findViewById(R.id.cloud_container);
        editText = findViewById(R.id.add_chips);
        ImageButton deleteAllButton = findViewById(R.id.cloud_close);
        clearTextButton = findViewById(R.id.clear_search_exit_text);
        clearTextButton.setAlpha(128);

        clearTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });

        chipGroup = findViewById(R.id.chip_group);

        // This is the character length, not a user count; any non-empty string goes to the chip
        // parser.
        int numberOfUsersIncoming = extrasString.length();

        if (numberOfUsersIncoming > 0) {
            chipGroup.removeAllViews();
            processStringIntoChips(extrasString);
            cloudContainer.setVisibility(View.VISIBLE);
        } else {
            chipGroup.removeAllViews();
            cloudContainer.setVisibility(View.GONE);
        }


        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // Both checked action ids submit the typed name; any other id returns false so
                    // the editor's default handling applies.
                    if (6 == actionId || actionId == 0) {
                    String exitUsers = editText.getText().toString();
                    // A string of only spaces fails this check, so no empty chip is added.
                    if (exitUsers.trim().length() > 0) {
                        // The trimmed, lowercased text goes into both the chip and usersList, so
                        // removeChip can find it by its text. No duplicate check is made, so the
                        // same name can be added twice.
                        addChipToGroup(exitUsers.trim().toLowerCase());
                        usersList.add(exitUsers.trim().toLowerCase());
                        chipCounter++;
                        cloudContainer.setVisibility(View.VISIBLE);

                        // Clearing the field also hides the clear button through the text watcher
                        // below.
                        editText.setText("");
                    }
                    // Empty input is still reported as handled, even though nothing is added.
                    return true;
                }
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is visible only while the field holds text.
                if (s.toString().length() > 0) {
                    clearTextButton.setVisibility(View.VISIBLE);
                } else {
                    clearTextButton.setVisibility(View.GONE);
                }
            }
        });

        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteEverything();
            }
        });

        // Must run before the adapter is built, because the adapter displays recentShares as it
        // stands.
        loadRecentUsersArray();
        SharingRecentUsersAdapterRecycler recentUsersRecycler = new SharingRecentUsersAdapterRecycler(recentShares, activity);
        RecyclerView sharingUsersRecyclerView = findViewById(R.id.sharing_users_recycler_view);
        sharingUsersRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        sharingUsersRecyclerView.setItemAnimator(new DefaultItemAnimator());
        sharingUsersRecyclerView.setAdapter(recentUsersRecycler);
        EdgeToEdgeUtil.padViewBottom(sharingUsersRecyclerView);

    }

    /**
     * Each chip removes itself when tapped; callers must update usersList and chipCounter
     * themselves, since this method does not touch them.
     */
    private void addChipToGroup(String string) {
        final Chip chip = new Chip(activity);
        chip.setText(string);

        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeChip(chip);
            }
        });
        chipGroup.addView(chip);
    }

    private void removeChip(Chip chip) {
        chipGroup.removeView(chip);
        // Removes the first usersList entry matching the chip's text, then either hides the
        // container or rebuilds every chip from what remains.
        usersList.remove(usersList.indexOf(chip.getText()));
        chipCounter--;
        if (chipCounter < 1) {
            cloudContainer.setVisibility(View.GONE);
        } else {
            // usersList.toString() gives for example "[ann, bob]", which
            // reprocessChipsAfterDeletion strips and splits back into ann and bob.
            reprocessChipsAfterDeletion(usersList.toString());
            cloudContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears chips and names together so chipCounter and usersList stay in step; used by the
     * delete-all button and when a recent share is tapped.
     */
    public void deleteEverything() {
        chipGroup.removeAllViews();
        cloudContainer.setVisibility(View.GONE);
        usersList.clear();
        chipCounter = 0;
    }
    /**
     * Appends to the existing chips; the recent-users adapter calls deleteEverything first so the
     * tapped share replaces them.
     */
    public void addChips(String selectedUser) {
        processStringIntoChips(selectedUser);
    }
    //region turn a comma-separated list of users into chips as soon as the view is shown
    private void processStringIntoChips(String string) {
        // Splits on commas with any surrounding whitespace, so "Ann , bob" gives ["Ann", "bob"],
        // which are lowercased below to ann and bob.
        String[] stringArray = string.split("\\s*,\\s*");
        // This local list shadows the field; this.usersList is the one that keeps the names.
        List usersList = Arrays.asList(stringArray);

        for (int i = 0; i < usersList.size(); i++) {
            cloudContainer.setVisibility(View.VISIBLE);
            addChipToGroup(usersList.get(i).toString().toLowerCase());
            this.usersList.add(usersList.get(i).toString().toLowerCase());

            chipCounter++;
        }
    }
    //endregion
    //region when a chip is deleted, we need to redo the chip group and usersList
    private void reprocessChipsAfterDeletion(String string) {
        // Removes the brackets that ArrayList.toString adds, before splitting on commas.
        String source = string.replace("[", "");
        source = source.replace("]", "");
        String[] stringArray = source.split("\\s*,\\s*");
        List usersList = Arrays.asList(stringArray);
        // The list, chips and counter are all reset before the loop refills them in the same
        // order.
        this.usersList.clear();
        chipGroup.removeAllViews();
        chipCounter = 0;

        for (int i = 0; i < usersList.size(); i++) {
            cloudContainer.setVisibility(View.VISIBLE);
            addChipToGroup(usersList.get(i).toString().toLowerCase());
            this.usersList.add(usersList.get(i).toString().toLowerCase());
            chipCounter++;
        }

    }
    //endregion
    @Override
    public void onBackPressed() {
        // Back, like the home button, returns RESULT_CANCELED with no users.
        Intent data = new Intent();
        setResult(RESULT_CANCELED, data);
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_shared_checklists, menu);
        MenuItem closeSharing = menu.findItem(R.id.close_sharing);
        // The menu item's title is replaced at runtime with the done string.
        closeSharing.setTitle(getString(R.string.done));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {

            Intent data = new Intent();
            setResult(RESULT_CANCELED, data);
            finish();

        } else if (id == R.id.close_sharing) {
            // Text still in the field has not been turned into a chip, so a dialog warns about it
            // first. Continue returns only the existing chips, and Go back just closes the dialog.
            if (editText.getText().length() > 0) {
            String title = getString(R.string.username_field_alert);
                new AlertDialog.Builder(activity, R.style.AlertDialog_Rounded)
                        .setMessage(title)
                        .setPositiveButton(R.string.continue_string, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent();
                                i.putStringArrayListExtra("USERS", usersList);
                                // The caller receives result code 2 with the names under USERS.
                                setResult(2, i);
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.go_back, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create()
                        .show();

            } else {
                Intent i = new Intent();
                i.putStringArrayListExtra("USERS", usersList);
                setResult(2, i);
                finish();
            }
        }
        // Every item is reported as handled, including ids that match neither branch.
        return true;
    }

    //region deal with past shares: load, save
    public void loadRecentUsersArray() {
        objectMapper = new ObjectMapper();
        SharedPreferences prefs = this.activity.getSharedPreferences("RECENT_SHARING_USERS_PREFS_ARCHIVE", MODE_PRIVATE);
        this.recentShares.clear();
        // Entries are stored as Status_0 to Status_(n-1), with n under Status_size; with no saved
        // data the loop does not run.
        int size = prefs.getInt("Status_size", 0);
        for (int i = 0; i < size; i++) {
            try {
                // Each entry is JSON for SharingReferencedUsers. Entries whose users field is null
                // are skipped, and entries that fail to parse are logged and skipped. The string
                // is parsed a second time to get the object that is added.
                if (objectMapper.readValue(prefs.getString("Status_" + i, null), SharingReferencedUsers.class).users != null) {
                    this.recentShares.add(objectMapper.readValue(prefs.getString("Status_" + i, null), SharingReferencedUsers.class));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // keep only the 25 most recent shares (oldest are at the front)
        if (this.recentShares.size() > 25) {
            // For example, 30 stored entries give an excess of 5, so the first five (oldest) are
            // removed, leaving 25.
            int excess = this.recentShares.size() - 25;
            for (int i = 0; i < excess; i++) {
                this.recentShares.remove(0);
            }
        }
        // Writes the filtered, trimmed list back before reversing, so storage keeps the
        // oldest-first order that the trim relies on.
        saveRecentUsersArray();
        // Reversed only in memory, so the adapter shows the newest share first.
        Collections.reverse(recentShares);
    }

    private boolean saveRecentUsersArray() {
        objectMapper = new ObjectMapper();
        SharedPreferences prefs = this.activity.getSharedPreferences("RECENT_SHARING_USERS_PREFS_ARCHIVE", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Load reads only the first Status_size keys, so higher keys left over from a longer
        // earlier list are ignored.
        editor.putInt("Status_size", this.recentShares.size());
        for (int i = 0; i < this.recentShares.size(); i++) {
            editor.remove("Status_" + i);
            try {
                editor.putString("Status_" + i, objectMapper.writeValueAsString(this.recentShares.get(i)));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }
    //endregion
}
