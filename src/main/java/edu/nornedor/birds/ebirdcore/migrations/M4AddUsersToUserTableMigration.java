/*
 * Fills the USER table with one row for each account that User.getAccounts returns for the app
 * context, storing the account name as username. All inserts run inside one transaction and reuse
 * a single compiled statement, so they are committed together.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import android.accounts.Account;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.User;

public class M4AddUsersToUserTableMigration extends BaseMigration {

    @Override
    public void migrate(DatabaseWrapper database) {

        Log.d("running migration 4");

        Account[] users = User.getAccounts(FlowManager.getContext());

        database.beginTransaction();
        // account names are bound as parameters rather than concatenated into the SQL
        DatabaseStatement insert = database.compileStatement("INSERT INTO USER (username) VALUES (?);");
        // With no accounts the loop does nothing, and the empty transaction still ends as
        // successful.
        for (Account user : users) {
            Log.d("adding account: " + user.name);
            insert.bindString(1, user.name);
            insert.executeInsert();
        }
        insert.close();

        // The inserts are kept only because setTransactionSuccessful runs before endTransaction;
        // ending without it rolls them back.
        database.setTransactionSuccessful();
        database.endTransaction();
    }
}
