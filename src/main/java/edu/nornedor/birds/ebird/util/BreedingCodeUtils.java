/*
 * Colours breeding-code TextViews by a code's display order and marks which code is selected in a
 * FlexboxLayout of code chips. updateSelectedBreedingCode writes the short and full name into two
 * labels and colours the level label. It then resets every chip through clearOutGreySelections and
 * greys the chip of the chosen code. This assumes the flexbox holds one TextView per list entry,
 * placed at the index equal to the code's display order. getHebrewCodes separately supplies a
 * lookup from two-character codes to Hebrew labels.
 */
package edu.nornedor.birds.ebird.util;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.flexbox.FlexboxLayout;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebirdcore.models.BreedingCode;

import java.util.HashMap;
import java.util.List;

public class BreedingCodeUtils {

  /**
   * Picks a colour band from displayOrder: 0, then 1–2, then 3–10, then 11 and up; only negative
   * values reach the transparent branch. For example, 5 gives the breedCode3_10 tint with white
   * text. SRC_ATOP tints the existing background drawable, so the background must not be null.
   */
  public static void setBreedingCodeColour(Activity activity, int displayOrder, TextView breedingCode_textView) {
    if (displayOrder == 0) {
      breedingCode_textView.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.breedCode0), PorterDuff.Mode.SRC_ATOP);
      breedingCode_textView.setTextColor(ContextCompat.getColor(activity, R.color.ebird_black));
    } else if (displayOrder >= 1 && displayOrder <= 2) {
      breedingCode_textView.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.breedCode1_2), PorterDuff.Mode.SRC_ATOP);
      breedingCode_textView.setTextColor(ContextCompat.getColor(activity, R.color.ebird_black));
    } else if (displayOrder >= 3 && displayOrder <= 10) {
      breedingCode_textView.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.breedCode3_10), PorterDuff.Mode.SRC_ATOP);
      breedingCode_textView.setTextColor(ContextCompat.getColor(activity, R.color.white));
    } else if (displayOrder >= 11) {
      breedingCode_textView.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.breedCode11_22), PorterDuff.Mode.SRC_ATOP);
      breedingCode_textView.setTextColor(ContextCompat.getColor(activity, R.color.white));
    } else {
      breedingCode_textView.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.transparent), PorterDuff.Mode.SRC_ATOP);
      breedingCode_textView.setTextColor(ContextCompat.getColor(activity, R.color.ebird_black));
    }
  }

  public static void updateToGrey(Activity activity, TextView breedingCode_textView) {
    breedingCode_textView.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.grey_neutral_2), PorterDuff.Mode.SRC_ATOP);
    breedingCode_textView.setTextColor(ContextCompat.getColor(activity, R.color.ebird_black));
  }

  public static void clearOutGreySelections(Activity activity, List<BreedingCode> breedingCodeList, FlexboxLayout breedingCode_flexboxLayout) {
    // The loop index stands in for the display order, so chip i gets the normal colour band for
    // position i, which undoes any earlier grey. The flexbox needs at least as many TextView
    // children as the list has entries.
    for (int i = 0; i < breedingCodeList.size(); i++) {
      TextView breedingCode_textView = (TextView) breedingCode_flexboxLayout.getChildAt(i);
      setBreedingCodeColour(activity, i, breedingCode_textView);
    }
  }

  public static void updateSelectedBreedingCode(Activity activity, List<BreedingCode> breedingCodeList, FlexboxLayout breedingCode_flexboxLayout, BreedingCode breedingCode, TextView breedingCodeLevel_textView, TextView breedingCodeLevel_dynamicTextView) {
    //Shorter version of the name: the text before the first space
    String originalString = breedingCode.getName();
    // The name must contain a space; with none, indexOf gives -1 and substring throws. For
    // example, "AB text" yields "AB".
    int i = originalString.indexOf(" ");
    String subCode = originalString.substring(0, i);
    breedingCodeLevel_textView.setText(subCode);
    breedingCodeLevel_dynamicTextView.setText(breedingCode.getName());

    //Give new background color based on the level.
    int displayOrder = breedingCode.getDisplayOrder();
    setBreedingCodeColour(activity, displayOrder, breedingCodeLevel_textView);

    // Clearing must come before greying, or the reset loop would recolour the selected chip back
    // to its band.
    BreedingCodeUtils.clearOutGreySelections(activity, breedingCodeList, breedingCode_flexboxLayout);
    // Uses the display order as the child index, relying on the chips being laid out in display
    // order.
    TextView breedingCode_textView = (TextView) breedingCode_flexboxLayout.getChildAt(displayOrder);
    updateToGrey(activity, breedingCode_textView);
  }

  /**
   * Builds a fresh 23-entry map on every call, so a caller can change the result without affecting
   * later calls.
   */
  public static HashMap<String, String> getHebrewCodes() {
    HashMap<String, String> hebrewCodes = new HashMap<>();
    hebrewCodes.put("NY", "גוזל");
    hebrewCodes.put("NE", "ביצה");
    hebrewCodes.put("FS", "לשלש");
    hebrewCodes.put("FR", "אוכל");
    hebrewCodes.put("FY", "מזון");
    hebrewCodes.put("FL", "פרח");
    hebrewCodes.put("ON", "פעיל");
    hebrewCodes.put("UN", "נטוש");
    hebrewCodes.put("DD", "מצג");
    hebrewCodes.put("NB", "בניה");
    hebrewCodes.put("CM", "נשא");
    hebrewCodes.put("BP", "כתד");
    hebrewCodes.put("DN", "חור");
    hebrewCodes.put("AB", "עצבן");
    hebrewCodes.put("VS", "בקר");
    hebrewCodes.put("CC", "חזר");
    hebrewCodes.put("T7", "טריט");
    hebrewCodes.put("PO", "זוג");
    hebrewCodes.put("SM", "זכר");
    hebrewCodes.put("S7", "יום");
    hebrewCodes.put("S1", "שר");
    hebrewCodes.put("OS", "בג");
    hebrewCodes.put("FO", "עף");
    return hebrewCodes;
  }

}
