package com.melsanex.stm.data.securedb;

import net.sqlcipher.Cursor;

/**
 * An interface for queries made from a {@link android.widget.Filter}.
 * 
 */
public interface FilterQueryProvider {
    /**
     * Runs a query with the specified filter constraint. This query is used to
     * filter the content of a {@link android.widget.Filterable}.
     * 
     * @see android.widget.FilterQueryProvider#runQuery(CharSequence)
     * 
     * @param constraint
     *            the constraint with which the query must be filtered
     * 
     * @return a Cursor representing the results of the new query
     */
    public Cursor runQuery(CharSequence constraint);
}
