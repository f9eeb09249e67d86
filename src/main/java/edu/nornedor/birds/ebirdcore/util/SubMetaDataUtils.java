/*
 * Loads submission metadata questions from a JSON array into local tables for questions, options
 * and option ranges. It can also clear those tables, record one answer per call for a submission,
 * and find which questions apply to a submission through its projects. Questions and options are
 * keyed by their positions in the JSON arrays (questionIdKey, optionIdKey). Those keys link the
 * rows across the three tables and to the stored answers.
 */
package edu.nornedor.birds.ebirdcore.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.Project;
import edu.nornedor.birds.ebirdcore.models.Project$Table;
import edu.nornedor.birds.ebirdcore.models.SubMetaData;
import edu.nornedor.birds.ebirdcore.models.SubMetaData$Table;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataOption;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataOptionRange;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataStore;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataStore$Table;
import edu.nornedor.birds.ebirdcore.models.Submission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubMetaDataUtils {

    //Populate the Submission metadata tables from the given JSON string
    public static void populateSubMetaDataTables (String jsonString) {
        // The mapper fills the question fields. Options and ranges are read by hand, with a
        // default for each missing field. Any failure, including null input or a missing "options"
        // array, is caught and only logged, and rows saved before the failure stay in the tables.
        ObjectMapper mapper = new ObjectMapper();
        String json = jsonString;
        try {
            if (json == null) {
                throw new Exception("Resource was not loaded, check resource and resource ID");
            }
            final JSONArray j = new JSONArray(json);
            for (int i = 0; i < j.length(); i++) {
                JSONObject jsonVal = j.getJSONObject(i);
                SubMetaData qSet = mapper.readValue(jsonVal.toString(), SubMetaData.class);
                // The key is the array index, so the third question in the JSON gets 2. The same
                // index goes on its options and ranges.
                qSet.questionIdKey = i;
                // getJSONArray throws when a question has no "options" array, which ends the whole
                // load at this question.
                JSONArray options = jsonVal.getJSONArray("options");
                for (int o = 0; o < options.length(); o++) {
                    JSONObject option = options.getJSONObject(o);
                    SubMetaDataOption subOption = new SubMetaDataOption();
                    subOption.value = option.optInt("value", 0);
                    subOption.label = option.optString("label", "");
                    subOption.index = option.optInt("index", 0);
                    subOption.description = option.optString("description", "");
                    subOption.displayOrder = option.optInt("displayOrder", 0);
                    // The option key is its position within this question only, so options of
                    // different questions share keys and need questionIdKey to tell them apart.
                    subOption.optionIdKey = o;
                    subOption.questionIdKey = qSet.questionIdKey;
                    // A range is optional. Missing fields default to 0 to 100 in steps of 1,
                    // starting at 50.
                    if (option.has("range")) {
                        JSONObject qRange = option.getJSONObject("range");
                        SubMetaDataOptionRange qRangeOpt = new SubMetaDataOptionRange();
                        qRangeOpt.minimum = qRange.optInt("minimum", 0);
                        qRangeOpt.maximum = qRange.optInt("maximum", 100);
                        qRangeOpt.steps = qRange.optInt("steps", 1);
                        qRangeOpt.defaultValue = qRange.optInt("defaultValue", 50);
                        qRangeOpt.optionIdKey = o;
                        qRangeOpt.questionIdKey = i;
                        qRangeOpt.save();
                    }
                    subOption.save();
                }
                // The question row is saved after all of its options and ranges.
                qSet.save();
            }
        }
        catch (Exception e) { Log.d(e.toString()); }

    }

    //Clears out all of the submission metadata tables...
    public static void deleteAllSubMetaDataQuestions () {
        // Only the question, option and range tables are cleared, and stored answers in
        // SubMetaDataStore are kept.
        new Delete().from(SubMetaDataOptionRange.class).query();
        new Delete().from(SubMetaDataOption.class).query();
        new Delete().from(SubMetaData.class).query();
    }

    /**
     * Saves one answer row that ties a submission to a question key, an option key and a value.
     */
    public static void setSubMetaDataStore (long subID, int q, int o, int v) {

        SubMetaDataStore subMeta = new SubMetaDataStore();
        subMeta.submissionID = subID;
        subMeta.questionIdKey = q;
        subMeta.optionIdKey = o;
        subMeta.value = v;

        subMeta.save();
    }

    /**
     * Maps each question's string id to its questionIdKey. If two rows share an id, the one read
     * last wins.
     */
    public static HashMap<String, Integer> metadataNameToQuestionMapping () {
        HashMap<String, Integer> ret = new HashMap<String, Integer>();

        List <SubMetaData> subMetaDataList = SQLite.select().from(SubMetaData.class).queryList();
        for (SubMetaData s : subMetaDataList) {
            ret.put(s.id, s.questionIdKey);
        }
        return ret;
    }

    public static void deleteSubMetaData(long submissionID) {
        new Delete().from(SubMetaDataStore.class).where(SubMetaDataStore$Table.submissionID.eq(submissionID)).query();
    }

    /**
     * Collects the question ids listed in the aux fields of every project on the submission, then
     * loads one SubMetaData row per distinct id.
     */
    public static List<SubMetaData> getRelevantQuestions (Submission sub) {

        List<String> list = new ArrayList<String>();
        HashSet<String> hs = new HashSet<>();

        String projectsString = sub.projectsList;
        //A list of length 2 or less ("[]") holds no projects
        if (projectsString != null && projectsString.length() > 2) {
            // For example, "[12, 34]" splits into "12" and " 34", which are trimmed before
            // parsing. Each piece must parse as an integer.
            String[] projectIDs = projectsString.replace("[", "").replace("]", "").split(",");

            for (int i = 0; i < projectIDs.length; i++) {
                // querySingle gives null when no project has this id, and the catch below then
                // skips it.
                Project p = SQLite.select().from(Project.class).where(Project$Table.projId.eq(Integer.valueOf(projectIDs[i].trim()))).querySingle();
                try {
                    //Only take the aux fields if there is content there; a missing project or field is skipped
                    if (EBirdUtils.trimFrontAndBack(p.getSubAuxFieldsAsList()).toString().length() > 2) {
                        // The set drops duplicates, so a question named by two projects is
                        // returned once. The result order follows set iteration, not project
                        // order.
                        hs.addAll(EBirdUtils.trimFrontAndBack(p.getSubAuxFieldsAsList()));
                    }
                } catch (NullPointerException ex) {
                }
            }
        }


        list.addAll(hs);
        List<SubMetaData> retVal = new ArrayList<SubMetaData>();
        for (int i = 0; i < list.size(); i++) {
            // An id with no matching SubMetaData row adds null to the returned list.
            retVal.add( SQLite.select().from(SubMetaData.class).where(SubMetaData$Table.id.eq(list.get(i))).querySingle() );
        }
        return retVal;
    }

    public static boolean doesSubMetaDataExistForSubmission (long submissionID) {
        // True as soon as any stored answer row exists for the submission.
        SubMetaDataStore dsubmeta =  SQLite.select().from(SubMetaDataStore.class).where(SubMetaDataStore$Table.submissionID.eq(submissionID)).querySingle();
        return (dsubmeta != null);
    }
}
