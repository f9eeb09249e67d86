/*
 * Stand-in for DBFlow 4's Property, written for this project (no registry serves DBFlow): a
 * typed column of a model's table; its methods build the conditions of a query.
 */
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.NameAlias;
import com.raizlabs.android.dbflow.sql.language.Operator;

public class Property<T> implements IProperty<Property<T>> {

    private final Class<?> table;
    private final NameAlias nameAlias;

    public Property(Class<?> table, String columnName) {
        this(table, NameAlias.builder(columnName).build());
    }

    public Property(Class<?> table, NameAlias nameAlias) {
        this.table = table;
        this.nameAlias = nameAlias;
    }

    @Override
    public NameAlias getNameAlias() {
        return nameAlias;
    }

    @Override
    public String getQuery() {
        return nameAlias.getQuery();
    }

    @Override
    public Class<?> getTable() {
        return table;
    }

    @Override
    public String toString() {
        return getQuery();
    }

    /**
     * A new comparison on this column; a type-converted column converts its values.
     */
    protected Operator<T> op() {
        return Operator.op(nameAlias);
    }

    /**
     * The same column under another name, keeping how its values are converted.
     */
    protected Property<T> copy(NameAlias nameAlias) {
        return new Property<>(table, nameAlias);
    }

    /**
     * This column qualified by its own table, for example `Taxon`.`speciesCode`.
     */
    public Property<T> withTable() {
        return withTable(NameAlias.builder(FlowManager.getTableName(table)).build());
    }

    /**
     * This column qualified by a table name or alias, for example `S`.`portalID`.
     */
    public Property<T> withTable(NameAlias tableNameAlias) {
        return copy(nameAlias.newBuilder().withTable(tableNameAlias.getQuery()).build());
    }

    public Operator<T> eq(T value) {
        return op().eq(value);
    }

    public Operator<T> eq(IProperty<?> property) {
        return op().eq(property);
    }

    public Operator<T> is(T value) {
        return op().is(value);
    }

    public Operator<T> isNot(T value) {
        return op().isNot(value);
    }

    public Operator<T> notEq(T value) {
        return op().notEq(value);
    }

    public Operator<T> isNull() {
        return op().isNull();
    }

    public Operator<T> isNotNull() {
        return op().isNotNull();
    }

    public Operator<T> greaterThan(T value) {
        return op().greaterThan(value);
    }

    public Operator<T> greaterThanOrEq(T value) {
        return op().greaterThanOrEq(value);
    }

    public Operator<T> lessThan(T value) {
        return op().lessThan(value);
    }

    public Operator<T> lessThanOrEq(T value) {
        return op().lessThanOrEq(value);
    }

    @SafeVarargs
    public final Operator<T> notIn(T firstValue, T... otherValues) {
        return op().notIn(firstValue, otherValues);
    }
}
