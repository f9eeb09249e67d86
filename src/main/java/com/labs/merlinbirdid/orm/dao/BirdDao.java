/*
 * Reads bird data through DBFlow queries. getMerlinBirds loads every species-group row, queries
 * the Taxon rows whose speciesCode appears in them, and turns each Taxon into a BirdModel tagged
 * with its group. The name and description lookups query one localized row and, when the result is
 * null or empty, repeat the query with MerlinDatabase.DEFAULT_LOCALE.
 */
package com.labs.merlinbirdid.orm.dao;

import android.text.TextUtils;
import android.util.Log;

import com.labs.merlinbirdid.orm.MerlinDatabase;
import com.labs.merlinbirdid.orm.model.BirdModel;
import com.labs.merlinbirdid.orm.model.SpeciesDescriptionModel;
import com.labs.merlinbirdid.orm.model.SpeciesGroupModel;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Select;

import edu.nornedor.birds.ebirdcore.models.LocalizedTaxon;
import edu.nornedor.birds.ebirdcore.models.Taxon;

import java.util.ArrayList;
import java.util.List;

public class BirdDao {

    private static final String TAG = "BirdDao";

    /**
     * Returns an empty list, never null, when there are no species-group rows, because
     * loadAllTaxons then yields null and the loop is skipped.
     */
    public List<BirdModel> getMerlinBirds() {
        List<BirdModel> birds = new ArrayList<>();

        // The same group list feeds both the taxon query and the group assignment, so it is loaded
        // only once.
        List<SpeciesGroupModel> listSpg = getSpeciesGroups();
        List<Taxon> taxons = loadAllTaxons(listSpg);

        if (taxons != null) {
            for (Taxon taxon : taxons) {
                BirdModel bird = fromTaxon(taxon);
                addGroup(bird, listSpg);
                birds.add(bird);
            }
        }
        return birds;
    }

    private List<SpeciesGroupModel> getSpeciesGroups() {
        GroupDao dao = new GroupDao();
        return dao.getAllSpeciesGroup();
    }

    /**
     * The first group row with a matching species code wins, and a bird with no match keeps
     * groupId 0, the int default.
     */
    private void addGroup(BirdModel bird, List<SpeciesGroupModel> listSpg) {
        for (SpeciesGroupModel spg : listSpg) {
            if (TextUtils.equals(bird.getSpeciesCode(), spg.getSpeciesCode())) {
                bird.setGroupId(spg.getGroupId());
                break;
            }
        }
    }

    /**
     * Copies only the code, scientific name and taxonomic order, leaving the common name,
     * description and scores null so that BirdModel's getters load them later.
     */
    private BirdModel fromTaxon(Taxon taxon) {
        BirdModel bird = new BirdModel();

        bird.setSpeciesCode(taxon.speciesCode);
        bird.setScientificName(taxon.scientificName);
        bird.setOrder(taxon.taxonOrder);

        return bird;
    }

    /**
     * Example: a species with no fr_FR row returns its en_US name, and the result is null or empty
     * only when neither locale yields a non-empty name.
     */
    public String getCommonName(String speciesCode, String locale) {
        String name = internalGetCommonName(speciesCode, locale);
        if (TextUtils.isEmpty(name)) {
            Log.w(TAG, "getCommonName(): falling back to " + MerlinDatabase.DEFAULT_LOCALE);

            name = internalGetCommonName(speciesCode, MerlinDatabase.DEFAULT_LOCALE);
        }
        return name;
    }

    private String internalGetCommonName(String speciesCode, String locale) {
        String name = null;
        // querySingle yields null when no row matches both columns, which leaves name null and
        // triggers the caller's fallback.
        LocalizedTaxon localizedTaxon = new Select().from(LocalizedTaxon.class)
                .where(Condition.column("speciesCode").is(speciesCode))
                .and(Condition.column("locale").is(locale))
                .querySingle();
        if (localizedTaxon != null) {
            name = localizedTaxon.commonName;
        }
        return name;
    }

    /**
     * Returns null rather than an empty list when there are no species codes, so no query with an
     * empty IN clause is issued.
     */
    private List<Taxon> loadAllTaxons(List<SpeciesGroupModel> listSpg) {
        List<String> species = new ArrayList<>();
        for (SpeciesGroupModel speciesGroup : listSpg) {
            species.add(speciesGroup.getSpeciesCode());
        }

        List<Taxon> list = null;
        if (!species.isEmpty()) {

            // The In condition starts from the first code and appends the rest, so codes a, b and
            // c become in(a).and(b).and(c), that is speciesCode IN (a, b, c). Duplicate codes
            // simply repeat in the list.
            Condition.In in = Condition.column("speciesCode").in(species.get(0));
            for (int i = 1; i < species.size(); i++) {
                in.and(species.get(i));
            }

            list = new Select().from(Taxon.class).where(in).queryList();
        }
        return list;
    }

    /**
     * Uses the same two-step fallback as getCommonName, applied to the species description table.
     */
    public String getBirdDescription(String speciesCode, String locale) {
        String description = internalGetBirdDescription(speciesCode, locale);
        if (TextUtils.isEmpty(description)) {
            Log.w(TAG, "getBirdDescription(): falling back to " + MerlinDatabase.DEFAULT_LOCALE);

            description = internalGetBirdDescription(speciesCode, MerlinDatabase.DEFAULT_LOCALE);
        }
        return description;
    }

    private String internalGetBirdDescription(String speciesCode, String locale) {
        String description = null;
        SpeciesDescriptionModel spDesc = new Select().from(SpeciesDescriptionModel.class)
                .where(Condition.column("locale").is(locale))
                .and(Condition.column("speciesCode").is(speciesCode))
                .querySingle();
        if (spDesc != null) {
            description = spDesc.description;
        }
        return description;
    }


}
