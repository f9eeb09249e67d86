/*
 * Stand-in for DBFlow 4's QueryModelAdapter, written for this project (no registry serves
 * DBFlow): maps the rows of a query to a model class that has no table of its own.
 */
package com.raizlabs.android.dbflow.structure;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public abstract class QueryModelAdapter<TQueryModel> extends InstanceAdapter<TQueryModel> {

    public QueryModelAdapter(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public boolean exists(TQueryModel model, DatabaseWrapper wrapper) {
        throw new UnsupportedOperationException("A query model has no table row");
    }

    @Override
    public OperatorGroup getPrimaryConditionClause(TQueryModel model) {
        throw new UnsupportedOperationException("A query model has no primary key");
    }
}
