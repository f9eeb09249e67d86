/*
 * Decides from a protocol's auxiliary observation types which extra inputs apply (distance bands,
 * RAM behaviour and flight, oiled birds), and checks entered per-band or per-behaviour counts
 * against the typed total. Band lists arrive as bracketed comma-separated strings that are
 * stripped, split and summed, and an empty total or "-1" means no total was entered. The remaining
 * helpers wire view controls.
 */
package edu.nornedor.birds.ebird.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import edu.nornedor.birds.android.commons.widget.ClearFocusOnBackEditText;
import edu.nornedor.birds.ebirdcore.models.Behavior;
import edu.nornedor.birds.ebirdcore.models.Project;
import edu.nornedor.birds.ebirdcore.models.Protocol;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Methods supporting distance and RAM band input.
 *
 */
public class DistanceBandUtils {

  /**
   * Returns the number of distance bands for the given protocolID.
   *
   * @param protocolID
   * @return The number of distance bands for the protocol, or 0 if none/not defined.
   */
  public static int getNumDistanceBandsForProjectProtocol(String protocolID) {
    Protocol protocol = Protocol.getProtocol(protocolID);
    // The band count is the number of auxiliary fields, not of types; an unknown protocol id or
    // one without a distanceBand type yields 0.
    if (protocol != null && protocol.getObsAuxTypesAsList().contains("distanceBand")) {
      return protocol.getObsAuxFieldsAsList().size();
    }
    return 0;
  }


  public static boolean showRamDetails(String protocolID) {
    Protocol protocol = Protocol.getProtocol(protocolID);
    // True when the protocol lists either a ramBehavior or a ramFlight type; an unknown protocol
    // gives false.
    return protocol != null
            ? protocol.getObsAuxTypesAsList().contains("ramBehavior")
            || protocol.getObsAuxTypesAsList().contains("ramFlight")
            : false;
  }

  public static boolean showDistanceBands(String protocolID) {
    Protocol protocol = Protocol.getProtocol(protocolID);
    return protocol != null
            ? protocol.getObsAuxTypesAsList().contains("distanceBand")
            : false;
  }

  public static boolean showOiledBirdField(String protocolID) {
    Protocol protocol = Protocol.getProtocol(protocolID);
    return protocol != null
            ? protocol.getObsAuxTypesAsList().contains("oil")
            : false;
  }

  /**
   * Accepts the flight distances when their sum does not exceed the total: "[2, 3]" with total "6"
   * sums to 5 and passes, while with no total any positive sum fails.
   */
  public static boolean checkFlightTotalIsValid(String flightTotalEditBox, String flightDistances) {

    int intSum = 0;
    int intEntered;
    String str;

    if (flightDistances != null && flightDistances.length() > 0) {
      //first remove square brackets
      flightDistances = flightDistances.replaceAll("\\[|\\]", "");
      // After the brackets are removed, "[2, 3]" splits into "2" and " 3"; entries are trimmed and
      // blank ones skipped, and a non-numeric entry makes Integer.valueOf throw
      // NumberFormatException.
      ArrayList<String> fDArayList = new ArrayList<>(Arrays.asList(flightDistances.split(",")));

      for (int x = 0; x < fDArayList.size(); x++) {
        str = fDArayList.get(x).trim();
        if (str.length() > 0) {
          intEntered = Integer.valueOf(str).intValue();
          intSum = intSum + intEntered;
        }
      }
    }

    boolean returnSumCorrect = false;
    // With no total entered, only an all-zero or empty distance list is valid.
    if (flightTotalEditBox.length() == 0 || flightTotalEditBox.equals("")
            || flightTotalEditBox == null || flightTotalEditBox.equals("-1")) {
      if (intSum > 0) {
        returnSumCorrect = false;
      } else {
        returnSumCorrect = true;
      }
    } else {
      if (intSum <= Integer.valueOf(flightTotalEditBox).intValue()) {
        returnSumCorrect = true;
      }
    }

    return returnSumCorrect;
  }

  /**
   * Applies the flight rule to behaviour counts: a null Behavior is valid, no total requires a
   * zero sum, and otherwise the sum must not exceed the total.
   */
  public static boolean checkBehaviourTotalIsValid(
          String behaviourTotalEditBox, Behavior behaviours) {

    if (behaviours != null) {
      int intSum = 0;
      int intEntered;

      ArrayList<Integer> bA = behaviours.getAllBehaviours();
      for (int x = 0; x < bA.size(); x++) {
        intEntered = Integer.valueOf(bA.get(x).intValue()).intValue();
        intSum = intSum + intEntered;
      }

      if (behaviourTotalEditBox.length() == 0 || behaviourTotalEditBox.equals("")
              || behaviourTotalEditBox == null || behaviourTotalEditBox.equals("-1")) {
        if (intSum > 0) {
          return false;
        }
      } else {
        if (intSum <= Integer.valueOf(behaviourTotalEditBox).intValue()) {
          return true;
        } else {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Used to test whether distance bands are consistent with the
   * 'count' or 'number of objects present' field.
   *
   * @param textBoxCount
   * @param distanceBands
   * @param protocolID
   * @return True if the distance bands are valid/non-null/zero.
   */
  public static boolean checkDistanceBandsMatchTotal(
          String textBoxCount, String distanceBands, String protocolID) {

    // Unlike the flight and behaviour checks, the band sum must equal the count exactly, and only
    // for protocols with a distanceBand type.
    int intSum = 0;
    int intEntered;
    String band;

    Protocol protocol = Protocol.getProtocol(protocolID);

    if (distanceBands != null && distanceBands.length() > 0) {
      //first remove square brackets
      distanceBands = distanceBands.replaceAll("\\[|\\]", "");
      ArrayList<String> distanceBandArrayList = new ArrayList<>(Arrays.asList(distanceBands.split(",")));

      for (int x = 0; x < distanceBandArrayList.size(); x++) {
        band = distanceBandArrayList.get(x).trim();
        // With exactly three split entries the middle one is left out unless the protocol id is
        // P82: "[4, 1, 5]" sums to 9, or 10 under P82. Blank entries still count toward the three.
        if (band.length() > 0) {
          // if only 3 bands are entered, the second one is ignored unless the protocol is P82
          if (distanceBandArrayList.size()==3 && x==1 && !protocolID.equals("P82")) {
            // ignore the second entry
          } else {
            intEntered = Integer.valueOf(band).intValue();
            intSum = intSum + intEntered;
          }
        }
      }
    }

    boolean returnSumCorrect = false;

    // the check only applies when the protocol is known and has a distance band field;
    // otherwise return true
    if (protocol != null
            && protocol.getObsAuxTypesAsList().contains("distanceBand")) {
      // No count entered: valid only when every band is zero or absent.
      if (textBoxCount.length() == 0 || textBoxCount.equals("")
              || textBoxCount == null || textBoxCount.equals("-1")) {
        if (intSum > 0) {
          returnSumCorrect = false;
        } else {
          returnSumCorrect = true;
        }
      } else {
        // if a count has been entered but no distance bands are given, that is inconsistent
        if (textBoxCount.length() > 0 && distanceBands == null) {
          // A null band string fails here, but an empty one sums to 0 and so passes only for a
          // count of 0.
          returnSumCorrect = false;
        } else {
          int countNum = Integer.valueOf(textBoxCount).intValue();
          returnSumCorrect = countNum == intSum;
        }
      }
    } else {
      returnSumCorrect = true;
    }
    return returnSumCorrect;
  }

  /**
   * Blank text counts as 0, so an empty field becomes 1; non-numeric text makes parseInt throw.
   */
  public static void incrementTextField(ClearFocusOnBackEditText textField) {
    String s = textField.getText().toString().trim();
    if (s.equals("")) {
      s = "0";
    }
    int i = Integer.parseInt(s);
    s = String.valueOf(i + 1);
    textField.setText(s);
  }

  /**
   * Recurses depth-first so every descendant, not only direct children, gets the enabled state.
   */
  public static void disableEnableControls(boolean enable, ViewGroup vg) {
    for (int i = 0; i < vg.getChildCount(); i++) {
      View child = vg.getChildAt(i);
      child.setEnabled(enable);
      if (child instanceof ViewGroup) {
        disableEnableControls(enable, (ViewGroup) child);
      }
    }
  }

  /**
   * True if any listed project, looked up for the observation date, has a sub-aux field list whose
   * trimmed string form exceeds two characters. Ids must be numeric after trimming.
   */
  public static boolean doesProjectCollectExtraDetails(String[] projectIDs, long dateObsLong) {
    // find out if project collects extra details
    Project proj;
    boolean showSubDetails = false;

    for (int i = 0; i < projectIDs.length; i++) {
      proj = ProjectUtils.getProject(Integer.valueOf(projectIDs[i].trim()), dateObsLong);
      // A null project or field list throws NullPointerException, which is caught so that project
      // counts as collecting no details.
      try {
        if (EBirdUtils.trimFrontAndBack(proj.getSubAuxFieldsAsList()).toString().length()
                > 2) {
          showSubDetails = true;
        }
      } catch (NullPointerException ne) {

      }
    }
    return showSubDetails;

  }

  public static void handleRamView(final ClearFocusOnBackEditText textField,
                                   ImageButton ramImage) {

    // Each tap on the RAM image adds one to the given count field.
    ramImage.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                DistanceBandUtils.incrementTextField(textField);
              }
            }
    );
  }

  /**
   * Maps an empty string to "0" and returns any other string unchanged.
   */
  public static String returnZeroOrNumber(String stringNumber) {
    if (stringNumber.length() == 0) {
      stringNumber = "0";
    } else {
      return stringNumber;
    }
    return stringNumber;
  }
}
