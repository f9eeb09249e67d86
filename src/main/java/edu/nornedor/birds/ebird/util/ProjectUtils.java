package edu.nornedor.birds.ebird.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.NumberUtils;
import edu.nornedor.birds.ebird.EBirdConstants;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebirdcore.models.Behavior;
import edu.nornedor.birds.ebirdcore.models.Behavior$Table;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.Observation;
import edu.nornedor.birds.ebirdcore.models.Observation$Table;
import edu.nornedor.birds.ebirdcore.models.Project;
import edu.nornedor.birds.ebirdcore.models.Project$Table;
import edu.nornedor.birds.ebirdcore.models.Protocol;
import edu.nornedor.birds.ebirdcore.models.Protocol$Table;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.Submission$Table;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import needle.Needle;
import needle.UiRelatedTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectUtils {


    /*************************
     * Refactor the list of projects stored in a Submission to an Array
     * This is the way we must always put list of Projects into a list in a submission
     *   -- they are saved without the square brackets or any possible whitespace.
     * @param projects -- a string of square brackets, possible white-space, and numbers, associated with the squares brackets
     * @return -- only the integers separated out by commas, no white-space
     *************************/
    public static String[] getArrayFromProjectsString(String projects){

        // Brackets and spaces are stripped before splitting so that both the List.toString() form
        // written by updateSubmissionAfterProjectChange ("[12, 34]") and a bare "12,34" produce
        // the same ids.
        projects = projects.replace("[", "");
        projects = projects.replace("]", "");
        projects = projects.replace(" ", "");
        // Example: "[12, 34]" becomes "12,34" and then {"12", "34"}. An empty or bracket-only
        // string gives a one-element array holding "", which Integer.valueOf rejects with
        // NumberFormatException in the callers that parse it.
        String[] arrayProjects = projects.split(",");

        return arrayProjects;
    }


    /************************************
     * Project selection from the database
     * @param projId
     * @param mUserId
     * @return
     */
    public static Project getProject(Integer projId, long mUserId) {
        return SQLite.select().from(Project.class)
                .where(Project$Table.projId.eq(projId))
                .and(Project$Table.userId.eq(mUserId)).querySingle();
    }


    /************************************
     * Check if it is a pentad grid project from the database on projId
     * @param projectId
     * @param mUserId
     * @return
     */
    public static boolean isPentadGridProject(String projectId, long mUserId) {
        // A blank or non-numeric id is caught and reported as not pentad. Only the exact gridType
        // "pentad" counts.
        boolean pentadGridFlag = false;
        try {
            Project mProject = SQLite.select().from(Project.class)
                    .where(Project$Table.projId.eq(Integer.valueOf(projectId.trim())))
                    .and(Project$Table.userId.eq(mUserId)).querySingle();
            if(mProject != null){
                if("pentad".equals(mProject.gridType)) {
                    pentadGridFlag = true;
                }
            }

        }catch(NumberFormatException e){
            // do nothing
        }
        return pentadGridFlag;
    }


    /************************************
     * To get a list of all joined projects based on status and user id
     * @param status
     * @param mUserId
     * @return
     */
    public static ArrayList<Project> getAllProjects(String status, long mUserId) {

        List<Project> allProjects = SQLite.select().from(Project.class).where(Project$Table.status.eq(status))
                .and(Project$Table.userId.eq(mUserId))
                .and(Project$Table.userHasJoinedProject.eq(true))
                .orderBy(Project$Table.name, true)
                .queryList();
        return new ArrayList<>(allProjects);
    }



    /************************************
     * To get a list of all projects based on status and user id
     * @param status
     * @param mUserId
     * @return
     */
    public static List<Project> getAllProjectsUserMayHaveInteractedWith(String status, long mUserId) {

        List<Project> allProjects = SQLite.select().from(Project.class).where(Project$Table.status.eq(status))
                .and(Project$Table.userId.eq(mUserId))
                .orderBy(Project$Table.name, true)
                .queryList();
        return allProjects;
    }

    /**********************************
     * get a list of all projects for a particular user
     * @param mUserId
     * @return
     * **********************************
     */
    public static List<Project> getAllProjects(long mUserId) {

        return SQLite.select().from(Project.class).where(Project$Table.userId.eq(mUserId)).orderBy(Project$Table.name, true).queryList();
    }


    /*************************************
     * Delete all of the projects for a particular user
     * @param mContext
     * @param mUserId
     **************************************/
    public static void deleteAllProjects(Activity mContext, long mUserId) {

        List<Project> allProjects = getAllProjects(mUserId);
        for(Project item : allProjects) {
            deleteSingleProjects(mContext, item.projId, mUserId);
        }
    }



    /*************************************
     * Return the Name of the Project From the Database
     * @param projId
     * @return
     ************************************/
    public static String getNameFromProject(Integer projId) {

        // The lookup is by projId alone, with no user filter. When several users hold the same
        // project, whichever row the query returns first is used.
        Project theProject = SQLite.select().from(Project.class).where(Project$Table.projId.eq(projId)).querySingle();
        String mProjectName;
        if(theProject != null){
            mProjectName = theProject.name;
        }else{
            // An unknown id yields an empty name rather than null, so the joined display string
            // can contain an empty entry between commas.
            mProjectName = "";
        }
        return mProjectName;
    }



    /***************************************
     * get the Protocols belonging to a project and store them in a HashSet from the database
     * @param projId
     * @return
     *****************************************/
    public static HashSet<String> getProtocolsFromProject(Integer projId) {

        HashSet<String> projectProtocols = new HashSet<String>();
        Project theProject = SQLite.select().from(Project.class).where(Project$Table.projId.eq(projId)).querySingle();
        if(theProject != null){
            projectProtocols.addAll(theProject.getProtocolsAsList());
        }
        return projectProtocols;
    }



    /*****************************************
     * find all the common protocols between a list of projects
     * @param mProjectsList - an array of the projects we are merging
     * @return a List, which is a conjunction of all the protocols
     *****************************************/
    public static ArrayList<String> getUniqueProtocolsFromMultipleProjects(String[] mProjectsList) {

        ArrayList<String> primaryList = new ArrayList<String>();
        // The first project seeds the list, so an empty array throws
        // ArrayIndexOutOfBoundsException. Each later project narrows it with retainAll. Example:
        // {P21, P22} and {P22, P23} leave {P22}. An unknown project id contributes an empty set,
        // which empties the result.
        primaryList.addAll(getProtocolsFromProject(Integer.valueOf(mProjectsList[0].trim())));

        // if there is only one item in the array, then that's the only project they selected
        if(mProjectsList.length > 1){
            // Select each of the projects and find the intersection with the first one
            for(int i = 1; i < mProjectsList.length; i++){

                ArrayList<String> alsoList = new ArrayList<String>();
                alsoList.addAll(getProtocolsFromProject(Integer.valueOf(mProjectsList[i].trim())));
                primaryList.retainAll(alsoList); //keep only those that are also in the next list.
            }
        }
        return primaryList;
    }


    /**********************************
     * Find all the distinct protocols of the projects after the first one
     * @param mProjectsList - an array of the projects we are merging
     * @return A HashSet of all the protocols
     ***********************************/
    public static HashSet<String> getAllDistinctProtocolsFromMultipleProjects(String[] mProjectsList) {

        HashSet<String> protocols = new HashSet<String>();

        // The loop starts at index 1, so the first project's protocols are left out on purpose. An
        // array with one entry returns an empty set.
        for(int i = 1; i < mProjectsList.length; i++){

            HashSet<String> ee = getProtocolsFromProject(Integer.valueOf(mProjectsList[i].trim()));
            protocols.addAll(ee);
        }
        return protocols;
    }



    /*********************************
     * Test if a Set of Protocols is made up only of Project Agnostic Protocols
     * @param uniqueProtocolList
     * @return a true if they are ALL Project Agnostic; else false.
     * *********************************/
    public static boolean testAgnosticProtocols(ArrayList<String> uniqueProtocolList) {

        // An empty list returns true, since no protocol fails the check.
        boolean justAgnostics = true;
        ArrayList<String> agnostics = EBirdConstants.projectAgnosticProtocols();
        for(int i = 0; i < uniqueProtocolList.size(); i++){
            if(!agnostics.contains(uniqueProtocolList.get(i))){
                justAgnostics = false;
            }
        }
        return justAgnostics;
    }


    /*--------------------------------------------------------------------
                MANIPULATE THE DATA.
    --------------------------------------------------------------------*/


    /*************************************
     * Delete a single project from the database
     * delete a single project from the list of projects
     * @param mContext
     * @param mProjectId
     * @param mUserId
     **************************************/
    public static void deleteSingleProjects(Activity mContext, int mProjectId, long mUserId) {

        Project mProject = SQLite.select().from(Project.class)
                .where(Project$Table.projId.eq(mProjectId))
                .and(Project$Table.userId.eq(mUserId)).querySingle();

        // To delete the image from the phone, need to find the directory/path where it is stored
        ContextWrapper cw = new ContextWrapper(mContext); // create a context binder
        // This must be the same directory name and file pattern ("project<projId>_<userId>.jpg")
        // that checkForAndSaveImage writes, or the image is left behind.
        File DirectoryAddress = cw.getDir("imageDir", Context.MODE_PRIVATE); // all the images are stored in this directory
        //delete its image from the phone storage
        File imageToDelete = new File(DirectoryAddress, "project"+mProject.projId+"_"+ mProject.userId+ ".jpg");
        imageToDelete.delete();

        mProject.delete(); // delete the entire Project from the database.

    }

    /**********************************
     * Insert the String array project list into the Database
     * @param array
     * @param mContext
     * @param user
     */
    public static void insertProjectsFromJSONArray(JSONArray array, Context mContext, User user) {

        ArrayList<Integer> newJson = new ArrayList<Integer>();
        ArrayList<Integer> checkChangesJson = new ArrayList<Integer>();
        for (int i = 0; i < array.length(); i++){
            //insert into database
            try {
                JSONObject mJSON = array.getJSONObject(i);

                // insert new data
                Project mProject = new Project();
                // The owner comes from the current user, but the cleanup further down uses the
                // user parameter. The two must be the same user, or the wrong user's projects are
                // deleted.
                mProject.userId = User.getCurrentUser(mContext)._ID;  // FK column
                mProject.projId = mJSON.getInt("id"); // Primary key
                // add the id to the database to check for projects that NEED to be deleted (they are not in the updated list but are in the database)
                newJson.add(mProject.projId);
                mProject.name = mJSON.getString("name");
                mProject.status = mJSON.getString("status");
                mProject.privacy = mJSON.getString("privacy");
                mProject.accessType = mJSON.getString("accessType");
                mProject.placeRestricted = mJSON.getBoolean("placeRestricted");
                // When the JSON has no image, this fixed default URL is stored. Every project
                // without its own image still gets its own local file, because the file name is
                // built from the project id.
                mProject.projectImage = mJSON.optString("projectImage", "https://clo-brand-static-prod.s3.amazonaws.com/logos/ebird/project/project-sapsucker-project-image.jpg");
                mProject.setProtocols(mJSON.getString("protocols"));
                mProject.protocolsToString = mProject.getProtocolsToString();
                mProject.setSubAuxFields(mJSON.getString("subAuxFields"));
                mProject.subAuxFieldsToString = mProject.getSubAuxFieldsToString();
                mProject.setRequiredSubAuxFields(mJSON.getString("requiredSubAuxFields"));
                mProject.requiredSubAuxFieldsToString = mProject.getRequiredSubAuxFieldsToString();
                mProject.setProjectTypes(mJSON.getString("projectTypes"));
                mProject.projectTypesToString = mProject.getProjectTypesToString();
                mProject.userHasJoinedProject = mJSON.getBoolean("userHasJoinedProject");
                mProject.personalLocationCreationAllowed = mJSON.optBoolean("personalLocationCreationAllowed", false);
                // A missing gridType is stored as null, which isPentadGridProject treats as not
                // pentad.
                mProject.gridType = mJSON.optString("gridType", null);

                // if this project exists, then let's check if the user has joined the project..
                //  ..if it has changed we need to update any submission that was referencing this one as not having joined it..
                Project testProject = getProject(mProject.projId, User.getCurrentUser(mContext)._ID);
                if(testProject != null){
                    //check if userHasJoinedProject has changed
                    if(mProject.userHasJoinedProject != testProject.userHasJoinedProject){
                        // Only a change in the joined flag is recorded. Name, status and other
                        // field changes do not trigger any submission update.
                        checkChangesJson.add(mProject.projId);
                    }
                    // The stored row is deleted and the freshly parsed object is saved in its
                    // place, which overwrites every field rather than merging them. The
                    // joined-state comparison must happen before this delete, because afterwards
                    // the old value is gone.
                    testProject.delete();
                }

                // before we store the project data (for the current user), make sure its image is stored locally
                checkForAndSaveImage(mProject.projectImage, "project"+mProject.projId+"_"+mProject.userId+".jpg", mContext);

                //save to the database
                mProject.save();

            } catch (JSONException e) {
                // invalid, leave out.
            }
        }

        // This runs only after all the JSON has been processed, so newJson holds every id that
        // arrived in the response. Any stored project missing from that set is treated as removed
        // on the server.
        List<Project> storedProjs = getAllProjects(user._ID);
        // delete all projects that haven't been accepted this go through
        List<Submission> alSubmissions = SQLite.select().from(Submission.class).where(Submission$Table.status.eq("unsubmitted")).queryList();

        // An entry that fails to parse is skipped by the catch below and never reaches newJson.
        // Its stored copy, if one exists, is then deleted here as if the server had dropped it.
        for(Project item: storedProjs){
            //compare to the list of projects we got from the JSON still stored in a string array
            if(!newJson.contains(item.projId)){

                //if item not found, then it needs to be deleted from the Project Table AND potentially from any cached Submissions depending on it

                // potentially delete from all submissions.
                if(alSubmissions.size()>0){
                    for(Submission item2 : alSubmissions){
                        // Every unsubmitted submission is passed in, whether or not it mentions
                        // this project. updateSubmissionAfterProjectChange still rewrites and
                        // saves projectsList even when nothing matched.
                        updateSubmissionAfterProjectChange(item2, user, item, mContext);
                    }
                }

                //finally delete the project
                item.delete();
            }
            // A project can match both checks only if it is deleted above and was also changed,
            // which cannot happen because deleted ids are missing from newJson. So each
            // unsubmitted submission is updated at most once for each project.
            if(checkChangesJson.contains(item.projId)){
                // this project still exists but has been updated.
                // if it has updated we have to handle any and all unsubmitted submissions which reference it...
                if(alSubmissions.size()>0){
                    for(Submission item2 : alSubmissions){
                        updateSubmissionAfterProjectChange(item2, user, item, mContext);
                    }
                }
            }
        }

    }


    /***********************************
     * To update a submission after a project change
     * @param mSubmission
     * @param user
     * @param mProject
     * @param mContext
     ************************************/
    private static void updateSubmissionAfterProjectChange(Submission mSubmission, User user, Project mProject, Context mContext) {

        // first separate out all the project Ids from the submission string
        if(mSubmission.projectsList == null || mSubmission.projectsList.isEmpty()){
            return;
        }
        String [] allProjectIds = ProjectUtils.getArrayFromProjectsString(mSubmission.projectsList);
        ArrayList<String> subProjectList = new ArrayList<String>();
        for(int j = 0; j < allProjectIds.length; j++){
            if(allProjectIds[j].trim().isEmpty()){
                continue;
            }
            //Compare to see if we have an invalid project
            if(Integer.valueOf(allProjectIds[j].trim()) == mProject.projId){
                // We have found the rogue project.
                // need to change the LOCATION to an auto-selected one at the same coordinates
                BirdingLocation currentLoc = mSubmission.getLocation();
                BirdingLocation newLoc = new BirdingLocation();
                newLoc.latitude = currentLoc.getLocation().getLatitude();
                newLoc.longitude = currentLoc.getLocation().getLongitude();
                newLoc.setUser(user);
                newLoc.setAutoSelectedName(mContext.getString(R.string.auto_selected_location));
                // The random five-digit suffix (10000 to 99999) is what makes the location id
                // distinct. Nothing here checks it against existing ids, so two calls can produce
                // the same id.
                String locId = "RS_CENTROID" + NumberUtils.randomWithRange(10000, 99999);
                newLoc.locationID = locId;
                newLoc.save();
                mSubmission.setLocation(newLoc);
                // clear the Protocol Id
                mSubmission.protocolId = null;



            }
            // Every id except the removed project is kept, so a project listed twice is dropped in
            // both places. The remaining ids are written back in List.toString() form, for example
            // "[12, 34]", which getArrayFromProjectsString can read back.
            if(Integer.valueOf(allProjectIds[j].trim()) != mProject.projId){
                subProjectList.add(allProjectIds[j].trim());
            }
        }
        // -- set into the submission
        mSubmission.projectsList = subProjectList.toString();
        mSubmission.save();


    }

    /*************************************
     * Assuming we are given a new WEBPATH, check if the image exists locally that is that name, if not, download and save it.
     ************************************/
    private static void checkForAndSaveImage(final String mWebPath, String filename, Context context) {

        // The work runs off the UI thread because mLoad does blocking network I/O. The UI callback
        // does nothing with the result.
        Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {

            @Override
            protected Integer doWork() {

                Integer returnValue = 1;

                ContextWrapper cw = new ContextWrapper(context); // create a context binder
                File DirectoryAddress = cw.getDir("imageDir", Context.MODE_PRIVATE);
                // check if we have projectId image
                File checkImage = new File(DirectoryAddress, filename);
                // An image that already exists is never downloaded again. A changed projectImage
                // URL with the same project and user id keeps the old picture.
                if (!checkImage.exists()) {
                    // If doesn't exist, download it and save it.
                    Bitmap mBitmap = mLoad(mWebPath);

                    if (mBitmap != null) {
                        // save image to folder
                        FileOutputStream fos = null;
                        // If compress or flush throws, the stream is still closed and the partly
                        // written file is deleted, so it is downloaded again on the next check.
                        try {
                            fos = new FileOutputStream(checkImage);
                            // Use the compress method on the BitMap object to write image to the OutputStream
                            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.flush();
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            checkImage.delete();
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException ignored) {
                                }
                            }
                        }
                    }

                }
                return returnValue;
            }

            @Override
            protected void thenDoUiRelatedWork(Integer profileReturned) {
                // Touch view objects here
            }
        });

    }


    /******************************************
     * Check if a project was submitted with additional demographic details (like sex, age group, radio model, etc)
     * @param mSubmission
     * @return
     */
    public static boolean doesProjectCollectSubMetaDetails(Submission mSubmission) {

        String tempProjectsList = mSubmission.projectsList;
        boolean projectsCollectAuxMetaData = false;

        if(tempProjectsList != null){
            // A list of two characters or fewer, such as "[]", is treated as having no projects.
            // This also avoids parsing the single empty id that such a string would give.
            if(tempProjectsList.length()>2){ // is superfluous, should never have less than 3 characters in it.
                // if a projects list exists, look through all the project Ids given to see if any of their lists of subaux fields are not null
                String [] allProjectIds = ProjectUtils.getArrayFromProjectsString(tempProjectsList);
                for(int j = 0; j < allProjectIds.length; j++){
                    // This lookup ignores the user, so it can match another user's copy of the
                    // project.
                    Project theProject = SQLite.select().from(Project.class)
                            .where(Project$Table.projId.eq(Integer.valueOf(allProjectIds[j].trim())))
                            .querySingle();
                    // potential that project Ids still in subList could have been deleted in since last update
                    try{
                        // if it was deleted, this will produce a null pointer exception...
                        if(EBirdUtils.trimFrontAndBack(theProject.getSubAuxFieldsAsList()).toString().length() > 2){
                            projectsCollectAuxMetaData = true; // if at least one of the projects has subAux collection, the mProjectsCollectAuxMetaData becomes true
                        }
                    }catch(NullPointerException e){
                        // A missing project leaves the flag as it is, so a true found for an
                        // earlier project in the list is kept.
                    }
                }
            }else{
                projectsCollectAuxMetaData = false;
            }
        }else{
            projectsCollectAuxMetaData = false;
        }
        return projectsCollectAuxMetaData;
    }


    /***********************************
     * Check if any of the projects associated with the Submission have required submission metadata that should be collected, including
     * @param mSubmission
     * @return
     */
    public static boolean doesProjectCollectRequiredSubMetaDetails(Submission mSubmission) {

        String tempProjectsList = mSubmission.projectsList;
        boolean projectsCollectRequiredAuxMetaData = false;

        if (tempProjectsList != null) {
            if (tempProjectsList.length() > 2) { // is superfluous, should never have less than 3 characters in it.
                // if a projects list exists, look through all the project Ids given to see if any of their lists of subaux fields are not null
                String[] allProjectIds = ProjectUtils.getArrayFromProjectsString(tempProjectsList);
                for (int j = 0; j < allProjectIds.length; j++) {
                    Project theProject = SQLite.select().from(Project.class)
                            .where(Project$Table.projId.eq(Integer.valueOf(allProjectIds[j].trim())))
                            .querySingle();
                    // potential that project Ids still in subList could have been deleted in since last update
                    try {
                        // if it was deleted, this will produce a null pointer exception...
                        if (EBirdUtils.trimFrontAndBack(theProject.getRequiredSubAuxFieldsAsList()).toString().length() > 2) {
                            projectsCollectRequiredAuxMetaData = true; // if at least one of the projects has subAux collection, the mProjectsCollectAuxMetaData becomes true
                        }
                    } catch (NullPointerException e) {
                        // As above, a project missing from the database keeps any true found so
                        // far.
                    }
                }
            } else {
                projectsCollectRequiredAuxMetaData = false;
            }
        } else {
            projectsCollectRequiredAuxMetaData = false;
        }
        return projectsCollectRequiredAuxMetaData;
    }


    /************************************
     * Get all the Project sub auxiliary metadata fields combined for the given submission
     * @param mSubmission
     * @return
     */
    public static HashSet<String> getCombinedProjectSubAuxFields(Submission mSubmission) {

        HashSet<String> combinedProjectSubAux = new HashSet<String>();

        String tempProjectsList = mSubmission.projectsList;

        if (tempProjectsList != null) {
            if (tempProjectsList.length() > 2) { // is superfluous, should never have less than 3 characters in it.
                // if a projects list exists, look through all the project Ids given to see if any of their lists of subaux fields are not null
                String[] allProjectIds = ProjectUtils.getArrayFromProjectsString(tempProjectsList);
                for (int j = 0; j < allProjectIds.length; j++) {
                    Project theProject = SQLite.select().from(Project.class)
                            .where(Project$Table.projId.eq(Integer.valueOf(allProjectIds[j].trim())))
                            .querySingle();
                    // potential that project Ids still in subList could have been deleted in since last update
                    try {
                        // if it was deleted, this will produce a null pointer exception...
                        if (EBirdUtils.trimFrontAndBack(theProject.getSubAuxFieldsAsList()).toString().length() > 2) {
                            // if there are values in the subAuxfield, then add it to the array.
                            combinedProjectSubAux.addAll(EBirdUtils.trimFrontAndBack(theProject.getSubAuxFieldsAsList()));
                        }
                    } catch (NullPointerException e) {
                        // Do nothing; do not update the combinedProjectSubAux
                    }
                }
            }
        }
        return combinedProjectSubAux;
    }


    /**********************************
     * Get all the required Project sub auxiliary metadata fields combined for the given submission
     * @param mSubmission
     * @return
     */
    public static HashSet<String> getCombinedProjectRequiredSubAuxFields(Submission mSubmission) {

        HashSet<String> reqCombinedProjectSubAux = new HashSet<String>();

        String tempProjectsList = mSubmission.projectsList;

        if (tempProjectsList != null) {
            if(tempProjectsList.length() > 2)  { // is superfluous, should never have less than 3 characters in it.
                // if a projects list exists, look through all the project Ids given to see if any of their lists of subaux fields are not null
                String[] allProjectIds = ProjectUtils.getArrayFromProjectsString(tempProjectsList);
                for (int j = 0; j < allProjectIds.length; j++) {
                    Project theProject = SQLite.select().from(Project.class)
                            .where(Project$Table.projId.eq(Integer.valueOf(allProjectIds[j].trim())))
                            .querySingle();
                    // potential that project Ids still in subList could have been deleted in since last update
                    try{
                        // if it was deleted, this will produce a null pointer exception...
                        if(EBirdUtils.trimFrontAndBack(theProject.getRequiredSubAuxFieldsAsList()).toString().length() > 2){
                            // if there are values in the subAuxfield, then add it to the array.
                            reqCombinedProjectSubAux.addAll(EBirdUtils.trimFrontAndBack(theProject.getRequiredSubAuxFieldsAsList()));
                        }
                    }catch(NullPointerException e){
                        // Do nothing; do not update the combinedProjectSubAux
                    }
                }
            }
        }
        return reqCombinedProjectSubAux;
    }




    /**********************
     * Download the image at the given URL and decode it into a Bitmap
     * This only needs to be accessed when downloading and computing the project prefs
     *************************************/
    public static Bitmap mLoad(String urlString) {
        // A malformed URL yields null from mStringToURL, and then null is returned. Network
        // failures return null.
        // Undecodable data also comes back as null from decodeStream.
        URL url = mStringToURL(urlString);
        if (url == null) {
            return null;
        }
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection)url.openConnection();
            connection.connect();
            in = connection.getInputStream();
            BufferedInputStream bufferedInputStream = new BufferedInputStream(in);
            return BitmapFactory.decodeStream(bufferedInputStream);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
    /**********************
     * Helper needed to get the image.
     *************************************/
    private static URL mStringToURL(String urlString) {
        try {
            URL url = new URL(urlString);
            return url;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }


    /************************************************
     * Display the project names on the submission checklist view screen
     * @param mSub
     *************************************************/
    public static void handleProjectNamesInChecklistBar(Submission mSub, TextView checklistStringProj) {
        // handle the phrase about projects
        if(mSub.projectsList != null && mSub.projectsList.length()>2){
            // The view is hidden and its text cleared when the list is null or no longer than
            // "[]", so stale names are not left visible.
            checklistStringProj.setVisibility(View.VISIBLE);
            String [] allProjectIds = ProjectUtils.getArrayFromProjectsString(mSub.projectsList);

            ArrayList<String> projectNamesFound = new ArrayList<String>();
            for(int i = 0; i < allProjectIds.length; i++){
                projectNamesFound.add(ProjectUtils.getNameFromProject(Integer.valueOf(allProjectIds[i].trim())));

            }
            StringBuilder sb = new StringBuilder();

            for (Object s : projectNamesFound)
            {
                sb.append(s);
                sb.append(", ");
            }
            String newProjListToDisplay = sb.toString();
            // The trailing ", " is cut at the last comma. A project name that contains a comma
            // still displays correctly, because only the final separator is removed.
            newProjListToDisplay = newProjListToDisplay.substring(0, newProjListToDisplay.lastIndexOf(","));
            checklistStringProj.setText(String.format("  %s", newProjListToDisplay));
        } else {
            checklistStringProj.setVisibility(View.GONE);
            checklistStringProj.setText("");
        }
    }



    /********************************************************
     *
     * Check if the combination of projects is restricted
     * @param projectsList
     * @param mUserId
     * @return
     **********************************************************/
    public static boolean restrictedProjectCombination(String projectsList, long mUserId) {

        String [] projectIds = ProjectUtils.getArrayFromProjectsString(projectsList);
        boolean isPlaceRestricted = false;
        for(int i = 0; i < projectIds.length; i++){
            // get Project Object
            Project mProject = ProjectUtils.getProject(Integer.valueOf(projectIds[i]), mUserId);
            try{
                if(mProject.placeRestricted){
                    isPlaceRestricted = true;
                }
            }catch(RuntimeException e){
                // do nothing
            }
        }
        return isPlaceRestricted;
    }

    /*****************************************
     * check if the combination of projects are all of type atlas
     * @param projectsList
     * @param mUserId
     * @return
     /*****************************************/
    public static boolean onlyAtlasProjects(String projectsList, long mUserId) {

        String [] projectIds = ProjectUtils.getArrayFromProjectsString(projectsList);

        boolean onlyAtlasProjects = true;
        for(int i = 0; i < projectIds.length; i++){
            // get Project Object
            Project mProject = ProjectUtils.getProject(Integer.valueOf(projectIds[i].trim()), mUserId);
            // if all the projects are atlas projects, then OnlyAtlasProjects is true and we need to set location elsewhere.
            if(mProject != null && !mProject.projectTypesToString.contains("atlas")){
                onlyAtlasProjects = false;
            }
        }
        return onlyAtlasProjects;
    }

    /***********************************************
     * check if ALL projects in this list allow new personal locations
     * @param projectsList
     * @param mUserId
     * @return
     */
    public static boolean newPersLocsAllowed(String projectsList, long mUserId) {

        String [] projectIds = ProjectUtils.getArrayFromProjectsString(projectsList);

        for(int i = 0; i < projectIds.length; i++){
            // get Project Object
            Project mProject = ProjectUtils.getProject(Integer.valueOf(projectIds[i].trim()), mUserId);
            // a single project that disallows new personal locations disallows them for the whole list
            if(mProject != null && !mProject.personalLocationCreationAllowed){
                return false;
            }
        }
        return true;
    }




    // Migrate submissions off deprecated protocols and remove those protocols
    public static void oneOffMigrateAndDeprecateProtocols(){

        // P87 -> directly migrate to P21
        aSimpleProtocolMigration("P87", "P21", false);

        // P70 - > P23
        aSimpleProtocolMigration("P70", "P23", true);
        // P71 - > P23
        aSimpleProtocolMigration("P71", "P23", true);
        // P72 - > P23
        aSimpleProtocolMigration("P72", "P23", true);

        // P46 - > P21
        aSimpleProtocolMigration("P46", "P21", true);
        // P80 - > P22
        aSimpleProtocolMigration("P80", "P22", true);
        // P47 - > P23
        aSimpleProtocolMigration("P47", "P23", true);

        // P49 - > one of the above
        aConditionalProtocolMigration("P49", true);
        // P74 - > one of the above
        aConditionalProtocolMigration("P74", true);
        // P39 - > one of the above
        aConditionalProtocolMigration("P39", true);

        // P84 - > P22
        aSimpleProtocolMigration("P84", "P22", true);

        // P30 - > delete all in P30
        deleteAllSubsAndDeprecate("P30", true);

        // P64 -> directly migrate to P22
        aSimpleProtocolMigration("P64", "P22", true);

        // remainder -> (these should all be Historical I think)
        // P34
        aConditionalProtocolMigration("P34", true);
        // P35
        aConditionalProtocolMigration("P35", true);
        // P40
        aConditionalProtocolMigration("P40", true);
        // P31
        aConditionalProtocolMigration("P31", true);
        // P32
        aConditionalProtocolMigration("P32", true);
        // P45
        aConditionalProtocolMigration("P45", true);
        // P48
        aConditionalProtocolMigration("P48", true);
        // P50
        aConditionalProtocolMigration("P50", true);
        // P51
        aConditionalProtocolMigration("P51", true);
        // P52
        aConditionalProtocolMigration("P52", true);
        // P55
        aConditionalProtocolMigration("P55", true);
        // P56
        aConditionalProtocolMigration("P56", true);
        // P57
        aConditionalProtocolMigration("P57", true);
        // P58
        aConditionalProtocolMigration("P58", true);
        // P59
        aConditionalProtocolMigration("P59", true);
        // P66
        aConditionalProtocolMigration("P66", true);
        // P75
        aConditionalProtocolMigration("P75", true);
        // P83
        aConditionalProtocolMigration("P83", true);
        // P41
        aConditionalProtocolMigration("P41", true);
        // P44
        aConditionalProtocolMigration("P44", true);
        // P69
        aConditionalProtocolMigration("P69", true);
        // P63
        deleteProtocol("P63");
        // P85
        deleteProtocol("P85");
        // P4
        deleteProtocol("P4");
        // P7
        deleteProtocol("P7");
        // P8
        deleteProtocol("P8");
        // P61
        aConditionalProtocolMigration("P61", true);
        // P65
        aConditionalProtocolMigration("P65", true);

        // P68 -> this one depends on the content; only migrated when no observation data is attached.
        handleP68IfNoObsAuxDataExist("P68", "P21");

    }


    /**
     * Only submissions with no flight counts and no behaviours on any observation are moved. The
     * rest stay on curProt, and the P68 protocol rows are never deleted by this method.
     */
    public static void handleP68IfNoObsAuxDataExist(String curProt, String changeProt){

        // see if there are any subs using this protocole.
        List<Submission> allSubmissionsToCheck = getSubsToMigrate(curProt);

        if(allSubmissionsToCheck.size() > 0){
            for(Submission sub : allSubmissionsToCheck) {

                // check if any of its observations have raptor data or behaviour data...
                Boolean otherDataAttached = false;

                List<Observation> allObss = SQLite.select().from(Observation.class)
                        .where(Observation$Table.submissionId.eq(sub._ID))
                        .queryList();

                for(Observation obs: allObss){
                    // check for raptor date
                    if((obs.flightCounts != null) && (obs.flightCounts.length() > 2)){
                        otherDataAttached = true;
                    }

                    // check for behavior date
                    Behavior theBehave = SQLite.select().from(Behavior.class)
                            .where(Behavior$Table.obsId.eq(obs._ID))
                            .querySingle();
                    if(theBehave != null){
                        if(theBehave.getAllBehaviours() != null){
                            otherDataAttached = true;
                        }
                    }
                }
                // if there wasn't other data attached, migrate this sub to the new protocol
                if(!otherDataAttached){
                    sub.protocolId = changeProt;
                    sub.save();
                }
            }
        }
    }

    public static List<Submission> getSubsToMigrate(String oldProt){
        List<Submission> allSubmissionsToCheck = SQLite.select().from(Submission.class)
                .where(Submission$Table.protocolId.eq(oldProt))
                .queryList();
        return allSubmissionsToCheck;
    }

    public static List<Protocol> getAllProtocolInstances(String oldProt){
        return SQLite.select().from(Protocol.class).where(Protocol$Table.protocolID.eq(oldProt)).queryList();
    }

    /**
     * Only the Protocol rows are removed. Any submissions still using this id keep it.
     */
    public static void deleteProtocol(String oldProt){
        // All the Protocol Instances to remove from the project
        List<Protocol> fullProts = getAllProtocolInstances(oldProt);
        for(Protocol prot: fullProts){
            Log.d("Deleting protocol: " + prot.getName());
            prot.delete();
        }
    }

    public static void deleteAllSubsAndDeprecate(String oldProt, boolean deleteProtocol){

        //get all the submissions to migrate..
        List<Submission> allSubmissionsToReplace = getSubsToMigrate(oldProt);
        if(allSubmissionsToReplace.size() > 0){
            for(Submission item : allSubmissionsToReplace){
                Log.d("Deleting submission: " + item._ID);
                // Submissions on this protocol are removed entirely rather than migrated. This
                // happens before the protocol rows are deleted.
                SubmissionUtils.deleteSubmission(item);
            }
        }

        // All the Protocol Instances to remove from the project
        if(deleteProtocol){
            List<Protocol> fullProts = getAllProtocolInstances(oldProt);
            for(Protocol prot: fullProts){
                Log.d("Deleting protocol: " + prot.getName());
                prot.delete();
            }
        }

    }

    public static void aConditionalProtocolMigration(String oldProt, boolean deleteProtocol){

        //get all the submissions to migrate..
        List<Submission> allSubmissionsToReplace = getSubsToMigrate(oldProt);
        if(allSubmissionsToReplace.size() > 0){
            for(Submission item : allSubmissionsToReplace){
                Log.d("Updating submission: " + item._ID);
                // The first positive measure wins, in the order area, distance, duration. Example:
                // area 0, distance 1.5 and duration 30 give P22. With none of them positive, the
                // submission gets P62.
                if(item.area > 0.0){
                    item.protocolId = "P23";
                }else if(item.distance > 0.0){
                    item.protocolId = "P22";
                }else if(item.duration > 0){
                    item.protocolId = "P21";
                }else{
                    item.protocolId = "P62";
                }
                item.save();
            }
        }

        // All the Protocol Instances to remove from the project
        if(deleteProtocol){
            List<Protocol> fullProts = getAllProtocolInstances(oldProt);
            for(Protocol prot: fullProts){
                Log.d("Deleting protocol: " + prot.getName());
                prot.delete();
            }
        }

    }

    public static void aSimpleProtocolMigration(String oldProt, String changeProt, boolean deleteProtocol){

        //get all the submissions to migrate..
        List<Submission> allSubmissionsToReplace = getSubsToMigrate(oldProt);
        if(allSubmissionsToReplace.size() > 0){
            for(Submission item : allSubmissionsToReplace){
                Log.d("Updating submission: " + item._ID);
                item.protocolId = changeProt;
                item.save();
            }
        }

        // All the Protocol Instances to remove from the project
        if(deleteProtocol){
            List<Protocol> fullProts = getAllProtocolInstances(oldProt);
            for(Protocol prot: fullProts){
                Log.d("Deleting protocol: " + prot.getName());
                prot.delete();
            }
        }
    }

}
