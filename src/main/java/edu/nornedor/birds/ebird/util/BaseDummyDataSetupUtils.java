/*
 * Seeds the local database with fixed sample data. populateTaxonomy empties every table except the
 * taxonomy ones, then either reuses a verified active taxonomy or passes the listener to
 * SeedDatabaseGenerator with raw taxonomy, version and country filter resources. Each remaining
 * helper builds and saves one object graph. getChecklist loads checklist taxa from a raw JSON
 * resource, the two location builders tie a fixed location to a checklist and the current user,
 * and the two submission builders record a fixed species list at a given location. The parameters
 * set the order of calls: checklist first, then location, then submission.
 */
package edu.nornedor.birds.ebird.util;

import android.content.Context;

import com.raizlabs.android.dbflow.sql.language.Delete;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebirdcore.DatabaseUtilities;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.Checklist;
import edu.nornedor.birds.ebirdcore.models.ChecklistTaxon;
import edu.nornedor.birds.ebirdcore.models.LocalizedTaxon;
import edu.nornedor.birds.ebirdcore.models.Observation;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.Taxon;
import edu.nornedor.birds.ebirdcore.models.TaxonCode;
import edu.nornedor.birds.ebirdcore.models.Taxonomy;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.seed.SeedDatabaseGenerator;
import edu.nornedor.birds.ebirdcore.util.ResourceReader;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every helper is protected static, so it can be reached from subclasses and from code in this
 * package without an instance.
 */
public class BaseDummyDataSetupUtils {

    protected static void populateTaxonomy(Context context, Taxonomy.TaxonomyListener listener) {
        // clear every table except the taxonomy related ones
        for (Class clazz : DatabaseUtilities.getEBirdModelClassList()) {
            // isAssignableFrom is true when clazz is the named class or one of its supertypes, so
            // a model class matching any of the four tests keeps its rows.
            if (!clazz.isAssignableFrom(Taxonomy.class)
                    && !clazz.isAssignableFrom(Taxon.class)
                    && !clazz.isAssignableFrom(LocalizedTaxon.class)
                    && !clazz.isAssignableFrom((TaxonCode.class))) {
                // The deletes run synchronously, so they complete before the taxonomy check and
                // the saves that follow.
                new Delete().from(clazz).execute();
            }
        }
        // When no active version exists (null), or it fails verification, control falls through to
        // full seeding instead.
        Taxonomy taxonomy = Taxonomy.getActiveVersion();
        if (taxonomy != null && taxonomy.verifyTaxonomy()) {
            //taxonomy has been seeded and verified
            listener.success(taxonomy);
        } else {
            SeedDatabaseGenerator.generate(context, R.raw.taxonomy_2025_0,
                    R.raw.taxonomy_versions,
                    listener, R.raw.country_centroid_filters_2024);
        }
    }

    protected static void populateDBForSeawatchSubmission(Context context, BirdingLocation birdingLocation) {
        // The submission is built with all species reported, one observer, a duration of 45 and
        // the current time as its start, and is linked to the passed location and the current
        // user.
        Submission submission = new Submission();
        submission.allReported = true;
        submission.protocolId = "P21";
        submission.observers = 1;
        submission.duration = 45;
        submission.startTime = new Date();
        submission.setLocation(birdingLocation);
        submission.setUser(User.getCurrentUser(context));
        // The submission is saved before any observation is associated with it, and each
        // observation is then saved on its own.
        submission.save();

        // Five observations follow, with counts 1, 15, 2, 3 and 3, which is 24 birds in all.
        Observation observationWesgre = new Observation();
        observationWesgre.speciesCode = "wesgre";
        observationWesgre.count = 1;
        observationWesgre.associateSubmission(submission);
        observationWesgre.save();

        Observation observationNorful = new Observation();
        observationNorful.speciesCode = "norful";
        observationNorful.count = 15;
        observationNorful.associateSubmission(submission);
        observationNorful.save();

        Observation observationBkfalb = new Observation();
        observationBkfalb.speciesCode = "bkfalb";
        observationBkfalb.count = 2;
        observationBkfalb.associateSubmission(submission);
        observationBkfalb.save();

        Observation observationComloo = new Observation();
        observationComloo.speciesCode = "comloo";
        observationComloo.count = 3;
        observationComloo.associateSubmission(submission);
        observationComloo.save();

        Observation observationY00012 = new Observation();
        observationY00012.speciesCode = "y00012";
        observationY00012.count = 3;
        observationY00012.associateSubmission(submission);
        observationY00012.save();
    }

    /**
     * Uses the same submission settings as the seawatch helper, but with a different species list.
     */
    protected static void populateDBForPacificGroveSubmission(Context context, BirdingLocation birdingLocation) {
        Submission submission = new Submission();
        submission.allReported = true;
        submission.protocolId = "P21";
        submission.observers = 1;
        submission.duration = 45;
        submission.startTime = new Date();
        submission.setLocation(birdingLocation);
        submission.setUser(User.getCurrentUser(context));
        submission.save();

        // Ten observations follow, with counts 9, 1, 2, 45, 2, 9, 19, 1, 5 and 5, which is 98
        // birds in all.
        Observation observationCangoo = new Observation();
        observationCangoo.speciesCode = "cangoo";
        observationCangoo.count = 9;
        observationCangoo.associateSubmission(submission);
        observationCangoo.save();

        Observation observationRetloo = new Observation();
        observationRetloo.speciesCode = "retloo";
        observationRetloo.count = 1;
        observationRetloo.associateSubmission(submission);
        observationRetloo.save();

        Observation observationBuffle = new Observation();
        observationBuffle.speciesCode = "buffle";
        observationBuffle.count = 2;
        observationBuffle.associateSubmission(submission);
        observationBuffle.save();

        Observation observationSursco = new Observation();
        observationSursco.speciesCode = "sursco";
        observationSursco.count = 45;
        observationSursco.associateSubmission(submission);
        observationSursco.save();

        Observation observationLotduc = new Observation();
        observationLotduc.speciesCode = "lotduc";
        observationLotduc.count = 2;
        observationLotduc.associateSubmission(submission);
        observationLotduc.save();

        Observation observationMallar = new Observation();
        observationMallar.speciesCode = "mallar";
        observationMallar.count = 9;
        observationMallar.associateSubmission(submission);
        observationMallar.save();

        Observation observationCalqua = new Observation();
        observationCalqua.speciesCode = "calqua";
        observationCalqua.count = 19;
        observationCalqua.associateSubmission(submission);
        observationCalqua.save();

        Observation observationWiltur = new Observation();
        observationWiltur.speciesCode = "wiltur";
        observationWiltur.count = 1;
        observationWiltur.associateSubmission(submission);
        observationWiltur.save();

        Observation observationCommer = new Observation();
        observationCommer.speciesCode = "commer";
        observationCommer.count = 5;
        observationCommer.associateSubmission(submission);
        observationCommer.save();

        Observation observationWooduc = new Observation();
        observationWooduc.speciesCode = "wooduc";
        observationWooduc.count = 5;
        observationWooduc.associateSubmission(submission);
        observationWooduc.save();
    }

    protected static Checklist getChecklist(Context context) {
        // A null ID makes the overload below fall back to its default checklist ID.
        return getChecklist(context, null);
    }

    /**
     * The ID only sets the checklist's key. The taxa always come from the same raw resource,
     * whatever ID is passed.
     */
    protected static Checklist getChecklist(Context context, String checklistId) {
        Checklist cl = new Checklist();
        if (checklistId == null) {
            cl.setChecklistID("CL24044");
        } else {
            cl.setChecklistID(checklistId);
        }
        // The first save stores the checklist with no taxa. If the JSON fails to parse, this empty
        // checklist is what stays in the database and is returned.
        cl.save();
        ArrayList<ChecklistTaxon> checklistTaxonArrayList = new ArrayList<>();
        String stringArray = ResourceReader.readRawResource(context, R.raw.cl24044);
        try {
            JSONArray array = new JSONArray(stringArray);
            // Each element of the JSON array becomes one ChecklistTaxon, in array order. For a
            // three-element array the list holds three taxa, in that order.
            for (int k = 0; k < array.length(); k++) {
                JSONObject jsonObject = array.getJSONObject(k);
                ChecklistTaxon checklistTaxon = new ChecklistTaxon(jsonObject);
                checklistTaxonArrayList.add(checklistTaxon);
            }
            // The list is attached only after the whole array has parsed, so an exception partway
            // through attaches nothing rather than a partial list.
            cl.setChecklistTaxonList(checklistTaxonArrayList);
            cl.save();
        } catch (JSONException e) {
            // The exception is logged and not rethrown, so callers always get a checklist back.
            Log.e(e.getMessage(), e);
        }
        return cl;
    }


    protected static BirdingLocation getPacificGroveGolfLinksLocation(Context context, Checklist checklist) {
        // Builds and saves a location with fixed coordinates and ID "L000001", linked to the given
        // checklist and the current user.
        BirdingLocation birdingLocation = new BirdingLocation();
        birdingLocation.latitude = 36.636367;
        birdingLocation.longitude = -121.933288;
        birdingLocation.locationID = "L000001";
        birdingLocation.name = "Pacific Grove Golf Links";
        birdingLocation.setChecklist(checklist);
        birdingLocation.setUser(User.getCurrentUser(context));
        birdingLocation.save();
        return birdingLocation;
    }

    protected static BirdingLocation getPtPinosSeawatchOnly(Context context, Checklist checklist) {
        // Same as the Pacific Grove builder, but with ID "L000002" and slightly different
        // coordinates. Because the IDs differ, both locations survive a preload into the ID-keyed
        // location map.
        BirdingLocation birdingLocation = new BirdingLocation();
        birdingLocation.latitude = 36.638051;
        birdingLocation.longitude = -121.93746;
        birdingLocation.locationID = "L000002";
        birdingLocation.name = "Pt. Pinos--seawatch only";
        birdingLocation.setChecklist(checklist);
        birdingLocation.setUser(User.getCurrentUser(context));
        birdingLocation.save();
        return birdingLocation;
    }
}
