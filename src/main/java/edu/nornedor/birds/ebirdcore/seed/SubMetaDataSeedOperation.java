/*
 * Seeds submission metadata questions from a fixed raw JSON resource. Each array element becomes a
 * SubMetaData question, each entry of its options array a SubMetaDataOption, and an option's
 * optional range object a SubMetaDataOptionRange. Rows are linked by position rather than by
 * stored IDs: a question's key is its array index, and an option's key is its index within that
 * question. Saves go innermost first, so a range is saved before its option, and an option before
 * its question. Completion or failure is passed on through finish() or finishWithException().
 */
package edu.nornedor.birds.ebirdcore.seed;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raizlabs.android.dbflow.config.FlowManager;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.R;
import edu.nornedor.birds.ebirdcore.models.SubMetaData;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataOption;
import edu.nornedor.birds.ebirdcore.models.SubMetaDataOptionRange;
import edu.nornedor.birds.ebirdcore.util.ResourceReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for seeding submission metadata questions.
 */

class SubMetaDataSeedOperation extends SeedDatabaseGeneratorOperation {

    /**
     * Override this method to do the actual work.
     */
    @Override
    protected void run() {
        Log.d("Loading Sub MetaData questions dataset");
        ObjectMapper objectMapper = new ObjectMapper();
        // Reads a fixed resource through the DBFlow context, so no resource ID needs to be set on
        // this operation.
        String surveyMetaDataJSON = ResourceReader.readRawResource(FlowManager.getContext(), R.raw.survey_metadata);
        try {
            if (surveyMetaDataJSON == null) {
                throw new Exception("Resource was not loaded, check resource and resource ID");
            } else {
                try {
                    // A malformed array throws JSONException, which the rethrow below passes to
                    // the outer catch.
                    JSONArray mSubMetaDataQuestions = new JSONArray(surveyMetaDataJSON);
                    for (int i=0; i < mSubMetaDataQuestions.length(); i++) {
                        JSONObject questionObject = mSubMetaDataQuestions.getJSONObject(i);
                        // Jackson fills the question's own fields from the element; the options
                        // array is walked by hand below.
                        SubMetaData mSubMetaData =  objectMapper.readValue(questionObject.toString(), SubMetaData.class);
                        //Set the index field
                        mSubMetaData.questionIdKey = i;

                        //Add the Options
                        JSONArray options = questionObject.getJSONArray("options");
                        // A question with no options key makes getJSONArray throw and fails the
                        // whole operation; an empty array saves the question with no options.
                        for (int k=0; k<options.length(); k++) {
                            JSONObject optionObject = options.getJSONObject(k);

                            SubMetaDataOption mSubMetaDataOption = new SubMetaDataOption();
                            // Missing keys fall back to defaults: 0 for numbers and an empty
                            // string for text.
                            mSubMetaDataOption.value = optionObject.optInt("value", 0);
                            mSubMetaDataOption.label = optionObject.optString("label", "");
                            mSubMetaDataOption.index = optionObject.optInt("index", 0);
                            mSubMetaDataOption.description = optionObject.optString("description", "");
                            mSubMetaDataOption.displayOrder = optionObject.optInt("displayOrder", 0);

                            //Set the index field
                            mSubMetaDataOption.optionIdKey = k;
                            // Keys are positions: the third option of the second question gets
                            // optionIdKey 2 and questionIdKey 1.
                            mSubMetaDataOption.questionIdKey = mSubMetaData.questionIdKey;

                            //Save the range option.
                            if (optionObject.has("range")) {
                                // Only options that have a range key get a range row; has() is
                                // checked first because getJSONObject throws on a missing key.
                                JSONObject rangeObject = optionObject.getJSONObject("range");
                                SubMetaDataOptionRange optionRange = new SubMetaDataOptionRange();
                                optionRange.minimum = rangeObject.optInt("minimum", 0);
                                // A range with no keys defaults to 0 to 100, in steps of 1,
                                // starting at 50.
                                optionRange.maximum = rangeObject.optInt("maximum", 100);
                                optionRange.steps = rangeObject.optInt("steps", 1);
                                optionRange.defaultValue = rangeObject.optInt("defaultValue", 50);

                                //Set the index field
                                optionRange.optionIdKey = k;
                                // Uses the same position keys as its option, so a range is found
                                // by question index and option index.
                                optionRange.questionIdKey = i;
                                //Save
                                optionRange.save();
                            }
                            //Save the submission option
                            mSubMetaDataOption.save();
                        }
                        //Save the question
                        mSubMetaData.save();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Rethrown after the stack trace is printed, so the outer catch records the
                    // failure.
                    throw e;
                }
            }
            // Let the operation tracker know were finished
            finish();
        } catch (Exception e) {
            // Record the exception, and finish.
            finishWithException(e);
        }
    }

    /**
     * Override this method to set the title of this operation.
     *
     * @return the title string for this operation.
     */
    @Override
    public String getTitle() {
        // Shown as the progress dialog title when the generator starts this operation.
        return "Seeding Submission MetaData ...";
    }
}
