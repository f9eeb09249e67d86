package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.ebirdcore.R;
import edu.nornedor.birds.ebirdcore.util.CommonNameUtils;
import edu.nornedor.birds.ebirdcore.util.ResourceReader;

/**
 * Migration that loads common names into the database.  Uses
 * the raw resource language_codes as a data source, and CommonNameUtils.populateCommonNames
 * to import the data
 */
public class M38ImportCommonNames extends BaseMigration {

    /**
     * Reads the language_codes raw resource and passes its text to
     * CommonNameUtils.populateCommonNames, which writes it using this migration's database handle.
     */
    @Override
    public void migrate(DatabaseWrapper database) {
        final String source = ResourceReader.readRawResource(FlowManager.getContext(), R.raw.language_codes);
        CommonNameUtils.populateCommonNames(source, database);
    }
}
