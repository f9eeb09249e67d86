/*
 * Builds the JSON body for one species observation from a stored Observation row: a species code,
 * a count, comments and a list of auxiliary entries. The constructor turns the row's text-encoded
 * extra counts and flight counts into distance-band and flight-direction entries, adds a
 * breeding-code entry when there is one, and reads a Behavior row by the observation id to add
 * behavior entries. Only positive values create entries. NON_EMPTY leaves out empty fields, such
 * as empty comments or an empty aux list.
 */
package edu.nornedor.birds.ebirdcore.beans;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.Behavior;
import edu.nornedor.birds.ebirdcore.models.Behavior$Table;
import edu.nornedor.birds.ebirdcore.models.Observation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class Observations {

    @JsonProperty("speciesCode")
    String speciesCode;

    @JsonProperty("count")
    String count;

    @JsonProperty("comments")
    String comments="";

    @JsonProperty("obsAux")
    List<ObsAux> obsAuxArray;

    /**
     * As an inner class, each entry keeps a reference to its Observations. NON_NULL drops the
     * value field from the breeding entry, which is built with a null value.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public class ObsAux{
        @JsonProperty("fieldName")
        String fieldName;
        @JsonProperty("entryMethodCode")
        String entryMethodCode;
        @JsonProperty("auxCode")
        String auxCode;
        @JsonProperty("value")
        String value;


        public ObsAux(String fieldName, String entryMethodCode, String auxCode, String value) {
            this.fieldName = fieldName;
            this.entryMethodCode = entryMethodCode;
            this.auxCode = auxCode;
            this.value = value;
        }
    }

    public Observations(String code, Observation observation) {
        this.speciesCode = code;

        try {
            // A count of -1 is written as X; getCount applies the same mapping.
            this.count = String.valueOf(observation.count);
            if(count.equals("-1")) this.count = "X";
        } catch (Exception e) {
            edu.nornedor.birds.android.commons.util.Log.d(e.getMessage());
        }

        if (observation.comments != null) {
            this.comments = observation.comments;
        }

        obsAuxArray = new ArrayList<>();

        // An empty code is skipped, just as a null one is.
        if(observation.breedingCode!=null && observation.breedingCode.length()>0) {
            obsAuxArray.add(new ObsAux("breeding_code", "api_breeding_code", observation.breedingCode, null));
        }

        if(observation.extraCounts!=null) {
            // The field is a bracketed comma list such as "[3, , 1]". The brackets are stripped,
            // the text is split on commas and each part is trimmed, with blanks read as 0, which
            // gives 3, 0, 1.
            ArrayList<String> extraCountsList =
                    new ArrayList<>(Arrays.asList(observation.extraCounts.replaceAll("\\[|\\]", "").split(",")));
            ArrayList<String> count = new ArrayList<>();

            for(int i=0; i<extraCountsList.size(); i++){
                String trimmedLoc = extraCountsList.get(i).trim();
                if(trimmedLoc.equals("")) {
                    count.add("0");
                } else{
                    count.add(trimmedLoc);
                }
            }
            // With three or more values, each maps by position to within, within-2 and outside.
            // With fewer, the first is within and the second is outside; for example "[2,5]" gives
            // within 2 and outside 5.
            String[] auxCode = new String[] {"within","within-2","outside"};

            if(count.size()>2) {
                for (int i=0; i<count.size(); i++) {
                    if (Integer.valueOf(count.get(i))>0) {
                        obsAuxArray.add(new ObsAux(
                                "distanceBand", "ebird_distanceBand", auxCode[i], count.get(i)));
                    }
                }
            } else {
                // Each value is parsed in its own try, so a missing or non-numeric second value is
                // logged without losing the first.
                try {
                    if (Integer.valueOf(count.get(0))>0) {
                        obsAuxArray.add(new ObsAux(
                                "distanceBand", "ebird_distanceBand", auxCode[0], count.get(0)));
                    }
                } catch (Exception e) {
                    Log.d(e.toString());
                }

                try {
                    if (Integer.valueOf(count.get(1).trim())>0) {
                        obsAuxArray.add(new ObsAux(
                                "distanceBand", "ebird_distanceBand", auxCode[2], count.get(1)));
                    }
                } catch (Exception e) {
                    Log.d(e.toString());
                }
            }
        }

        if(observation.flightCounts!=null) {
            // Parsed the same way as the extra counts; the values map by position to north, south,
            // east and west.
            ArrayList<String> flightCountsList =
                    new ArrayList<>(Arrays.asList(observation.flightCounts.replaceAll("\\[|\\]", "").split(",")));
            String[] auxCode = new String[] {"north","south","east","west"};
            ArrayList<String> count = new ArrayList<>();

            for(int i=0; i<flightCountsList.size(); i++){
                String trimmedLoc = flightCountsList.get(i).trim();
                if(trimmedLoc.equals("")) {
                    count.add("0");
                } else{
                    count.add(trimmedLoc);
                }
            }

            for(int i=0; i<count.size(); i++) {
                if (Integer.valueOf(count.get(i))>0) {
                    obsAuxArray.add(new ObsAux(
                            "ramFlight", "ebird_ramFlight", auxCode[i], count.get(i)));
                }
            }
        }

        // reading behavior data for this observation from db
        Behavior localBehavior = SQLite.select()
                .from(Behavior.class)
                .where(Behavior$Table.obsId.eq(Long.valueOf(observation._ID)))
                .querySingle();

        // Without a behavior row no behavior entries are added. Otherwise each positive value from
        // getAllBehaviours maps by position to the six codes below.
        if (localBehavior != null) {
            ArrayList<Integer> allBehaviours = localBehavior.getAllBehaviours();

            Log.d(allBehaviours.toString());

            String[] auxCodes = new String[] {"searching","feeding","resting","klepto",
                    "vessel","cetaceans"};
            for(int i=0;i<allBehaviours.size(); i++) {
                if(allBehaviours.get(i)>0) {
                    obsAuxArray.add(new ObsAux(
                            "ramBehavior", "ebird_ramBehavior", auxCodes[i],
                            String.valueOf(allBehaviours.get(i))));
                }
            }
        }

    }

    /**
     * Repeats the -1 to X mapping, so a count set later through setCount is also written as X.
     */
    public String getCount() {
        if(count.equals("-1")) {
            this.count = "X";
        }
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

}
