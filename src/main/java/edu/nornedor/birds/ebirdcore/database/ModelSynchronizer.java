/*
 * Makes the stored rows of one model class match a list just received from the server: every
 * model of the list is saved (archivable ones are un-archived), and the stored rows that are not
 * in the list are archived when the model is an ArchivableModel, deleted otherwise. Runs in one
 * database transaction on the calling thread, then tells the listener.
 */
package edu.nornedor.birds.ebirdcore.database;

import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.transaction.ITransaction;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.models.ArchivableModel;
import edu.nornedor.birds.ebirdcore.models.EBirdModel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ModelSynchronizer<T extends EBirdModel> {

    public interface SynchronizationListener {
        void onSynchronizationComplete();
    }

    private final Class<T> modelClass;

    public ModelSynchronizer(Class<T> modelClass) {
        this.modelClass = modelClass;
    }

    /**
     * Models of the list keep or get their rows (a model found by its server id already carries
     * the stored _ID); rows whose _ID the list does not hold are retired.
     */
    public void syncModels(final List<T> models, SynchronizationListener listener) {
        EBirdDatabase.getDbDefinition().executeTransaction(new ITransaction() {
            @Override
            public void execute(DatabaseWrapper databaseWrapper) {
                Set<Long> keptIDs = new HashSet<>();
                for (T model : models) {
                    if (model instanceof ArchivableModel) {
                        ((ArchivableModel) model).archived = false;
                    }
                    model.save(databaseWrapper);
                    keptIDs.add(model._ID);
                }

                int retired = 0;
                for (T stored : SQLite.select().from(modelClass).queryList()) {
                    if (keptIDs.contains(stored._ID)) {
                        continue;
                    }
                    if (stored instanceof ArchivableModel) {
                        if (!((ArchivableModel) stored).archived) {
                            ((ArchivableModel) stored).archived = true;
                            stored.save(databaseWrapper);
                            retired++;
                        }
                    } else {
                        stored.delete();
                        retired++;
                    }
                }
                Log.d(modelClass.getSimpleName() + " synchronized: " + models.size()
                        + " kept, " + retired + " retired");
            }
        });

        if (listener != null) {
            listener.onSynchronizationComplete();
        }
    }
}
