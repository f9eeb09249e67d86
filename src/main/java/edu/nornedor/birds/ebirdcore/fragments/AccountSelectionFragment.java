/*
 * Shows every stored user as a radio-button list and reports choices to the host activity through
 * AccountSelectionFragmentInterface. onCreateView records the user who was current on opening and
 * wires three text buttons, while onResume reloads both the adapter and the userList field that
 * onListItemClick and getView index by position. A tap on a row tells the activity at once through
 * userSelected and is remembered in newUser. Cancel uses that to re-select the original user when
 * a different one was picked, Done just closes, and Add account asks the activity to add one and
 * then closes.
 */
package edu.nornedor.birds.ebirdcore.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import edu.nornedor.birds.ebirdcore.R;
import edu.nornedor.birds.ebirdcore.models.User;

import java.util.List;

public class AccountSelectionFragment extends ListFragment{

    private FragmentActivity activity;
    private User newUser;
    private User existingUser;
    /**
     * Filled by loadAccounts in the same order as the adapter, so a list position indexes both
     * alike.
     */
    List<User> userList;

    AccountSelectionArrayAdapter accountArrayAdapter;

    private TextView done;
    private TextView cancel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = getActivity();
        // Captured once when the view is built; Cancel hands this user back if another row was
        // chosen since.
        existingUser = User.getCurrentUser(activity);
        View view = inflater.inflate(R.layout.fragment_account_selection, container, false);

        //add all the users to the list
        accountArrayAdapter = new AccountSelectionArrayAdapter(activity);
        setListAdapter(accountArrayAdapter);

        TextView addAccount = (TextView) view.findViewById(R.id.addAccountButton);
        cancel = (TextView) view.findViewById(R.id.cancelAccountSelection);
        done = (TextView) view.findViewById(R.id.doneAccountSelection);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rolls back only when a row was tapped and its username differs from the original
                // one; in every case the activity then closes.
                if(newUser != null){
                    if(!existingUser.username.equals(newUser.username)){
                        if (activity instanceof AccountSelectionFragmentInterface) {
                            ((AccountSelectionFragmentInterface) activity).userSelected(existingUser);
                        }
                    }
                }
                activity.finish();
            }
        });
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        addAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity instanceof AccountSelectionFragmentInterface) {
                    ((AccountSelectionFragmentInterface) activity).addAccount();
                   // The finish sits inside the interface check, so the tap does nothing when the
                   // host does not implement it.
                   activity.finish();
                }
            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list on every resume, so changes to the stored users made elsewhere show
        // when the screen returns.
        loadAccounts();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // The position maps straight into userList because loadAccounts adds the users to the
        // adapter in that order.
        User user = userList.get(position);
        newUser = user;
        if (activity instanceof AccountSelectionFragmentInterface) {
            ((AccountSelectionFragmentInterface) activity).userSelected(user);
        }
    }

    public void loadAccounts(){
        // Clearing first keeps repeated resumes from piling up duplicate rows before the fresh
        // list is added.
        accountArrayAdapter.clear();
        userList = User.getAllUsers(activity);
        for(int i = 0; i < userList.size(); i++){
            accountArrayAdapter.add(userList.get(i));
        }


    }


    private class AccountSelectionArrayAdapter extends ArrayAdapter<User> {
        public AccountSelectionArrayAdapter(Context context) {
            super(context, R.layout.view_account_selection_list_item);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View rowView;
            if (convertView != null) {
                rowView = convertView;
            } else {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.view_account_selection_list_item, parent, false);
            }
            TextView non_dropbox_username =(TextView)rowView.findViewById(R.id.usernameTextView);
            RadioButton currentUserSelection =(RadioButton) rowView.findViewById(R.id.radiobutton);
            // The tint is applied on each bind, whether the row was just inflated or recycled.
            currentUserSelection.setButtonTintList(ColorStateList.valueOf(activity.getColor(R.color.base_color_icon_default)));

            User user = userList.get(position);
            // The current user is looked up for every row at draw time, so the check follows the
            // stored current user rather than the tapped row.
            User currentUser = User.getCurrentUser(activity);
            non_dropbox_username.setText(user.getUsername());

            // Both branches set the state because a recycled row may still carry an earlier check.
            if(user.equals(currentUser)) {
                currentUserSelection.setChecked(true);
            } else {
                currentUserSelection.setChecked(false);
            }
            return rowView;
        }
    }

    public interface AccountSelectionFragmentInterface {
        /**
         * Request from the fragment to add a user to the system.
         */
        void addAccount();

        /**
         * A user has been selected from the list.
         *
         * @param user The new, selected user.
         */
        void userSelected(User user);

    }

}
