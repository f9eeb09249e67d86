/*
 * Base of the loaders that read birding locations from the database for one user: holds the
 * user, the last list read (delivered again until the loader is reset) and the condition that
 * keeps a query to that user's locations.
 */
package edu.nornedor.birds.ebirdcore.loaders;

import android.content.Context;

import androidx.loader.content.Loader;

import com.raizlabs.android.dbflow.sql.language.SQLOperator;

import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation$Table;
import edu.nornedor.birds.ebirdcore.models.User;

import java.util.List;

public abstract class BaseLocationsDatabaseLoader extends Loader<List<BirdingLocation>> {

    protected final User user;

    /** The last list read; null until a query has answered and again after a reset. */
    protected List<BirdingLocation> birdingLocationList;

    public BaseLocationsDatabaseLoader(Context context, User user) {
        super(context);
        this.user = user;
    }

    /**
     * Locations owned by the user; without a user, the locations that have no owner.
     */
    protected SQLOperator getUserScopingCondition() {
        if (user == null) {
            return BirdingLocation$Table._userID.isNull();
        }
        return BirdingLocation$Table._userID.eq(user._ID);
    }
}
