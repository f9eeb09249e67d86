/*
 * Stand-in for DBFlow 4's AutoIncrementModelSaver, written for this project (no registry serves
 * DBFlow): a model whose key is already set (> 0) is inserted with that key; otherwise the
 * database assigns it.
 */
package com.raizlabs.android.dbflow.sql.saveable;

import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public class AutoIncrementModelSaver<TModel> extends ModelSaver<TModel> {

    @Override
    public synchronized long insert(TModel model, DatabaseWrapper wrapper) {
        ModelAdapter<TModel> adapter = getModelAdapter();
        if (!adapter.hasAutoIncrement(model)) {
            return super.insert(model, wrapper);
        }
        DatabaseStatement statement = wrapper.compileStatement(adapter.getCompiledStatementQuery());
        try {
            adapter.bindToStatement(statement, model);
            long id = statement.executeInsert();
            if (id > INSERT_FAILED) {
                adapter.updateAutoIncrement(model, id);
            }
            return id;
        } finally {
            statement.close();
        }
    }
}
