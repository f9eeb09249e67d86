/*
 * Supplies a TextWatcher that ties a count field's text to two other views: any text shows the
 * clear button and dims the container, and empty text hides the button and restores the container.
 */
package edu.nornedor.birds.ebird.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class SharedTextUtils {

    /**
     * shared watcher that shows the clear button and fades out the present container while text is entered
     */
    public static TextWatcher numberTextWatcher(final ImageView countClearButton, final LinearLayout presentContainer){
        return new TextWatcher(){

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Checked on every change, so pasting text or deleting all of it switches state at
                // once. INVISIBLE keeps the button's layout space so the row does not shift, and
                // 0.3 alpha leaves the container visible but faded.
                if(s.length() > 0) {
                    countClearButton.setVisibility(View.VISIBLE);
                    presentContainer.setAlpha(.3f);
                } else {
                    countClearButton.setVisibility(View.INVISIBLE);
                    presentContainer.setAlpha(1f);
                }

            }
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
        };
    }
}
