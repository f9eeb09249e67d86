/*
 * Adds an INTEGER column named freqCacheKey to Checklist's table. onPreMigrate registers it with
 * AlterTableMigration, which runs the ALTER TABLE, and existing rows get null in that column.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

import edu.nornedor.birds.ebirdcore.models.Checklist;

public class M27AddFreqChacheKeyToCheckList extends AlterTableMigration<Checklist> {

    /**
     * Creates an instance of {@link AlterTableMigration}
     *
     */
    public M27AddFreqChacheKeyToCheckList() {
        super(Checklist.class);
    }

    @Override
    public void onPreMigrate() {
        addColumn(SQLiteType.INTEGER, "freqCacheKey");

    }
}
