/*
 * Stand-in for DBFlow 4's CursorResult, written for this project (no registry serves DBFlow): the
 * open cursor of a query, read into models through the table's adapter.
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.structure.InstanceAdapter;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class CursorResult<T> implements Closeable {

    private final InstanceAdapter<T> adapter;
    private final FlowCursor cursor;

    CursorResult(InstanceAdapter<T> adapter, FlowCursor cursor) {
        this.adapter = adapter;
        this.cursor = cursor;
    }

    public long getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    public List<T> toList() {
        List<T> models = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                T model = adapter.newInstance();
                adapter.loadFromCursor(cursor, model);
                models.add(model);
            } while (cursor.moveToNext());
        }
        return models;
    }

    public List<T> toListClose() {
        try {
            return toList();
        } finally {
            close();
        }
    }

    /**
     * The first row as a model, or null; closes the cursor.
     */
    public T toModelClose() {
        try {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            T model = adapter.newInstance();
            adapter.loadFromCursor(cursor, model);
            return model;
        } finally {
            close();
        }
    }

    @Override
    public void close() {
        if (cursor != null) {
            cursor.close();
        }
    }
}
