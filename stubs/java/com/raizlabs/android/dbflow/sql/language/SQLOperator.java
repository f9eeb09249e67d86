/*
 * Stand-in for DBFlow 4's SQLOperator, written for this project (no registry serves DBFlow): a
 * condition (or group of conditions) of a WHERE or ON clause. Values go into the bind arguments,
 * never into the SQL text.
 */
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

public interface SQLOperator {

    /**
     * Appends this condition to query, with a ? for each value, and adds the values to args.
     */
    void appendConditionToQuery(StringBuilder query, List<Object> args);
}
