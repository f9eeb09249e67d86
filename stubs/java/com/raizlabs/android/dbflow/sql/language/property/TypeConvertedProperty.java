/*
 * Stand-in for DBFlow 4's TypeConvertedProperty, written for this project (no registry serves
 * DBFlow): a column whose model type V is stored as T through a type converter (Date as Long,
 * Boolean as Integer); values compared with it are converted the same way.
 */
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.converter.TypeConverter;
import com.raizlabs.android.dbflow.sql.language.NameAlias;
import com.raizlabs.android.dbflow.sql.language.Operator;

public class TypeConvertedProperty<T, V> extends Property<V> {

    /**
     * Finds the converter at query time, from the registered table adapter.
     */
    public interface TypeConverterGetter {

        TypeConverter getTypeConverter(Class<?> modelClass);
    }

    private final boolean convertToDB;
    private final TypeConverterGetter getter;

    public TypeConvertedProperty(Class<?> table, String columnName, boolean convertToDB,
                                 TypeConverterGetter getter) {
        this(table, NameAlias.builder(columnName).build(), convertToDB, getter);
    }

    public TypeConvertedProperty(Class<?> table, NameAlias nameAlias, boolean convertToDB,
                                 TypeConverterGetter getter) {
        super(table, nameAlias);
        this.convertToDB = convertToDB;
        this.getter = getter;
    }

    @Override
    protected Operator<V> op() {
        return Operator.op(getNameAlias(), getter.getTypeConverter(getTable()), convertToDB);
    }

    @Override
    protected Property<V> copy(NameAlias nameAlias) {
        return new TypeConvertedProperty<T, V>(getTable(), nameAlias, convertToDB, getter);
    }
}
