/*
 * Fetches every score row stored for one species code, and BirdModel calls it on first use to fill
 * its score list.
 */
package com.labs.merlinbirdid.orm.dao;

import com.labs.merlinbirdid.orm.model.ScoreModel;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Select;

import java.util.List;

public class ScoreDao {

    public List<ScoreModel> getPlumageScores(String speciesCode) {
        return new Select().from(ScoreModel.class)
                .where(Condition.column("speciesCode").is(speciesCode))
                .queryList();
    }

}
