/*
 * Builds a username and password sign-in form and passes the entered values to the host activity,
 * which must implement AuthenticationFragmentInterface for the button to do anything. The layout
 * is inset for edge-to-edge display, and setUsernameEditText lets the host prefill the username
 * once the view exists.
 */
package edu.nornedor.birds.ebirdcore.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import edu.nornedor.birds.ebirdcore.R;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

public class AuthenticationFragment extends Fragment {
    private TextInputEditText usernameEditText;
    private TextInputEditText passwordEditText;
    private FragmentActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_authentication, container, false);

        RelativeLayout rootLayout =(RelativeLayout) view.findViewById(R.id.rootLayout);
        ScrollView scrollView =(ScrollView) view.findViewById(R.id.mainView);
        EdgeToEdgeUtil.insetEdges(rootLayout, true, false);
        EdgeToEdgeUtil.padViewBottom(scrollView);

        activity = getActivity();
        usernameEditText = (TextInputEditText) view.findViewById(R.id.etUsername);
        passwordEditText = (TextInputEditText) view.findViewById(R.id.etPassword);
        // The typeface is set before the masking method; characters are hidden on screen but still
        // read in full on sign-in.
        passwordEditText.setTypeface(Typeface.DEFAULT);
        passwordEditText.setTransformationMethod(new PasswordTransformationMethod());

        MaterialButton signInButton = view.findViewById(R.id.button_sign_in);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity instanceof AuthenticationFragmentInterface) {
                    // The username is trimmed of surrounding spaces, but the password is passed
                    // exactly as typed, since spaces may belong to it.
                    String username = usernameEditText.getText().toString().trim();
                    String password = passwordEditText.getText().toString();
                    ((AuthenticationFragmentInterface) activity).attemptSignIn(username, password);
                }
            }
        });

        return view;
    }

    /**
     * Sets the username for the user
     */
    public void setUsernameEditText(String username) {
        // Call only after onCreateView, because the field is assigned there and is null before;
        // the name is trimmed the same way sign-in trims it.
        this.usernameEditText.setText(username.trim());
    }


    public interface AuthenticationFragmentInterface {
        void attemptSignIn(String username, String password);
    }
}
