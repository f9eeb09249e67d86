/*
 * Clears the ARCHIVED, LATEST and ACTIVE flags on every TAXONOMY row, then marks the rows whose
 * VERSION starts with 2017 as both latest and active.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;

// resets the taxonomy flags so that only the 2017 versions are latest and active
public class M23TaxonomyVersionFix extends BaseMigration {

    @Override
    public void migrate(DatabaseWrapper database) {
        Log.d("Updating TAXONOMY table after API2.0 screw-up");
        database.execSQL("UPDATE TAXONOMY SET ARCHIVED = 0");
        database.execSQL("UPDATE TAXONOMY SET LATEST = 0");
        database.execSQL("UPDATE TAXONOMY SET ACTIVE = 0");
        // This must run after the resets. A VERSION such as 2017.1 matches the pattern, while
        // 2016.0 does not and keeps all flags at 0.
        database.execSQL("UPDATE TAXONOMY SET LATEST = 1, ACTIVE = 1 WHERE VERSION LIKE '2017%'");
    }
}
