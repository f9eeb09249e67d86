/*
 * Loads the current user's recently used birding locations from the local DBFlow database, newest
 * first and at most 250. Results are cached in the inherited birdingLocationList. Starting the
 * loader reuses that list when it is present, a forced load always queries again, and a reset
 * drops it. The query runs as an asynchronous DBFlow transaction, and its callback both stores and
 * delivers the list.
 */
package edu.nornedor.birds.ebirdcore.loaders;

import android.content.Context;

import com.raizlabs.android.dbflow.sql.language.CursorResult;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;

import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation$Table;
import edu.nornedor.birds.ebirdcore.models.EBirdModel;
import edu.nornedor.birds.ebirdcore.models.User;

public class RecentLocationsLoader extends BaseLocationsDatabaseLoader {

    /**
     * Read only when loadLocations builds the query, so changing it has no effect on a cached list
     * until a forced load or a reset.
     */
    private boolean onlyLocationsWithChecklists = false;

    public RecentLocationsLoader(Context context, User user) {
        super(context, user);
    }

    public boolean isOnlyLocationsWithChecklists() {
        return onlyLocationsWithChecklists;
    }

    public void setOnlyLocationsWithChecklists(boolean onlyLocationsWithChecklists) {
        this.onlyLocationsWithChecklists = onlyLocationsWithChecklists;
    }

    @Override
    protected void onStartLoading() {
        // A non-null list means an earlier query finished and no reset has cleared it, so it is
        // delivered again without touching the database.
        if (birdingLocationList != null) {
            deliverResult(birdingLocationList);
            return;
        } else {
            loadLocations();
        }
    }

    @Override
    protected void onForceLoad() {
        loadLocations();
    }

    @Override
    protected void onReset() {
        birdingLocationList = null;
    }

    private void loadLocations() {
        Where<BirdingLocation> query = SQLite.select()
                .from(BirdingLocation.class)
                .where(BirdingLocation$Table.lastUsed.isNotNull(),
                        EBirdModel.getNotArchivedCondition(),
                        getUserScopingCondition(),
                        BirdingLocation$Table.name.notIn(""));
        // Adds a fifth condition, so only locations linked to a checklist remain.
        if (isOnlyLocationsWithChecklists()) {
            query.and(BirdingLocation$Table.checklistID.isNotNull());
        }
        // The false argument sorts descending, which puts the largest lastUsed value first; the
        // limit then keeps the first 250 rows of that order.
        query.orderBy(BirdingLocation$Table.lastUsed, false)
                .limit(250);

        EBirdDatabase.getDbDefinition()
                .beginTransactionAsync(new QueryTransaction
                        .Builder<>(query)
                        .queryResult(new QueryTransaction.QueryResultCallback<BirdingLocation>() {
                            @Override
                            public void onQueryResult(QueryTransaction<BirdingLocation> transaction, CursorResult<BirdingLocation> tResult) {
                                // toListClose reads every row and closes the cursor; the list is
                                // stored before delivery so onStartLoading can reuse it.
                                birdingLocationList = tResult.toListClose();
                                deliverResult(birdingLocationList);
                            }
                        }).build())
                .build()
                .execute();
    }
}
