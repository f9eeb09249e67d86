/*
 * Stand-in for DBFlow 4's Operator, written for this project (no registry serves DBFlow): one
 * comparison of a column, such as `name`=?, `lastUsed` IS NOT NULL, `a`.`x`=`b`.`x` or
 * `code` NOT IN (?,?). Values pass through the column's type converter if it has one; Booleans
 * are stored as 1/0 and Dates as milliseconds, as DBFlow's default converters do.
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.converter.TypeConverter;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Operator<T> implements SQLOperator {

    private final NameAlias column;
    private final TypeConverter typeConverter;
    private String operation;
    private List<Object> values = null;
    private IProperty<?> otherColumn;

    Operator(NameAlias column, TypeConverter typeConverter) {
        this.column = column;
        this.typeConverter = typeConverter;
    }

    public static <T> Operator<T> op(NameAlias column) {
        return new Operator<>(column, null);
    }

    /**
     * With convertToDB, values are turned into their column values by typeConverter first.
     */
    public static <T> Operator<T> op(NameAlias column, TypeConverter typeConverter, boolean convertToDB) {
        return new Operator<>(column, convertToDB ? typeConverter : null);
    }

    private Operator<T> set(String operation, Object... values) {
        this.operation = operation;
        this.values = Arrays.asList(values);
        return this;
    }

    public Operator<T> eq(T value) {
        return set("=", value);
    }

    /**
     * Compares with another column, for example in a join condition.
     */
    public Operator<T> eq(IProperty<?> property) {
        operation = "=";
        otherColumn = property;
        return this;
    }

    public Operator<T> is(T value) {
        return set("IS", value);
    }

    public Operator<T> isNot(T value) {
        return set("IS NOT", value);
    }

    public Operator<T> notEq(T value) {
        return set("!=", value);
    }

    public Operator<T> isNull() {
        return set("IS NULL");
    }

    public Operator<T> isNotNull() {
        return set("IS NOT NULL");
    }

    public Operator<T> greaterThan(T value) {
        return set(">", value);
    }

    public Operator<T> greaterThanOrEq(T value) {
        return set(">=", value);
    }

    public Operator<T> lessThan(T value) {
        return set("<", value);
    }

    public Operator<T> lessThanOrEq(T value) {
        return set("<=", value);
    }

    @SafeVarargs
    public final Operator<T> notIn(T firstValue, T... otherValues) {
        Object[] all = new Object[otherValues.length + 1];
        all[0] = firstValue;
        System.arraycopy(otherValues, 0, all, 1, otherValues.length);
        return set("NOT IN", all);
    }

    @SuppressWarnings("unchecked")
    private Object toDatabaseValue(Object value) {
        if (typeConverter != null && value != null) {
            value = typeConverter.getDBValue(value);
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }

    @Override
    public void appendConditionToQuery(StringBuilder query, List<Object> args) {
        if (operation == null) {
            throw new IllegalStateException("No comparison given for " + column.getQuery());
        }
        query.append(column.getQuery()).append(' ').append(operation);
        if (otherColumn != null) {
            query.append(' ').append(otherColumn.getQuery());
        } else if (operation.endsWith("IN")) {
            query.append(" (");
            for (int i = 0; i < values.size(); i++) {
                query.append(i == 0 ? "?" : ",?");
                args.add(toDatabaseValue(values.get(i)));
            }
            query.append(')');
        } else if (!values.isEmpty()) {
            query.append(" ?");
            args.add(toDatabaseValue(values.get(0)));
        }
    }
}
