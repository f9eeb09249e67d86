/*
 * Adds a TEXT column named breedingCode to Observation's table. onPreMigrate registers the column
 * with AlterTableMigration, which issues the ALTER TABLE when the migration runs.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

import edu.nornedor.birds.ebirdcore.models.Observation;

//alter table observation add column breedingCode text;
public class M13AddBreedingCodeToObservationMigration extends AlterTableMigration<Observation> {

    public M13AddBreedingCodeToObservationMigration() {
        super(Observation.class);
    }

    @Override
    public void onPreMigrate() {
        addColumn(SQLiteType.TEXT, "breedingCode");
    }
}
