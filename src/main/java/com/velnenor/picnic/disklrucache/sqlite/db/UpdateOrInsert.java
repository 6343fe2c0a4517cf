package com.velnenor.picnic.disklrucache.sqlite.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder for update or insert statements using content values.
 * It builds an INSERT OR REPLACE statement that reuses the existing value of a column when the
 * content values hold no value for it. Only the specified "unique" columns aren't reused, they
 * identify the existing record in the where clause.
 */
public class UpdateOrInsert extends StatementBuilder {

    private List<String> mCols = new ArrayList<String>();
    /**
     * Holds column names in bind order, one per ?. exec looks each name up in the content values.
     */
    private List<String> mArgs = new ArrayList<String>();
    private StringBuilder mWhereBuilder = new StringBuilder();
    private ArrayList<String> mWhereArgs = new ArrayList<String>();
    private ArrayList<String> mKeys = new ArrayList<String>();

    private String mTableName;

    /**
     * Constructor.
     *
     * @param tableName The table name.
     */
    UpdateOrInsert(String tableName) {
        mTableName = tableName;
    }

    /**
     * Specify a column for the update/insert.
     *
     * @param name The column name.
     *
     * @return The builder.
     */
    public UpdateOrInsert col(String name) {
        mCols.add(name);
        return this;
    }

    /**
     * Specify a unique column for the statement. When using an update instead of an insert, columns
     * that doesn't have a non-null value in the the provided values will be reused.
     * <p>
     * Multiple unique columns can be specified, these are included in a where clause during this
     * check. Only the specified unique columns will have their values used in the where clause,
     * even if called multiple times.
     *
     * @param name The column name.
     *
     * @return The builder.
     */
    public UpdateOrInsert unique(String ... name) {
        for (String n : name) {
            mKeys.add(n);
        }
        return this;
    }

    @Override
    public String prepare() {
        if (mStatement != null) {
            // The WHERE clause is built first because the value of every non-key column embeds it.
            mWhereBuilder.append("WHERE ");
            int i;

            for (i = 0; i < mKeys.size(); i++) {
                String key = mKeys.get(i);

                if (i > 0) {
                    mWhereBuilder.append(" AND ");
                }
                mWhereBuilder.append(key);
                mWhereBuilder.append(" = ?");

                mWhereArgs.add(key);
            }

            mStatement.append("INSERT OR REPLACE INTO ");
            mStatement.append(mTableName);

            String where = mWhereBuilder.toString();

            mStatement.append(" (");
            for (i = 0; i < mCols.size(); i++) {
                String col = mCols.get(i);

                if (i > 0) {
                    mStatement.append(", ");
                }
                mStatement.append(col);
            }
            mStatement.append(") VALUES (");

            for (i = 0; i < mCols.size(); i++) {
                if (i > 0) {
                    mStatement.append(", ");
                }
                String col = mCols.get(i);

                // Key columns bind directly. Any other column becomes COALESCE(?, (SELECT col
                // ...)), so a null value keeps the stored one, or stays null if no row matches.
                // With cols a, b and unique a, this gives "VALUES (?, COALESCE(?, (SELECT b FROM T
                // WHERE a = ?)))" with args a, b, a.
                boolean isKey = mKeys.contains(col);

                if (isKey) {
                    mStatement.append("?");
                    mArgs.add(col);
                } else {
                    mStatement.append("COALESCE(?, (SELECT ");
                    mArgs.add(col);
                    mStatement.append(col);
                    mStatement.append(" FROM ");
                    mStatement.append(mTableName);
                    mStatement.append(" ");
                    mStatement.append(where);
                    // The key names repeat for every non-key column, matching the ? marks in each
                    // subquery.
                    mArgs.addAll(mWhereArgs);
                    mStatement.append("))");
                }
            }

            mStatement.append(") ");
        }
        return super.prepare();
    }

    /**
     * Compiles the builded statement in the provided database.
     *
     * @param db The database.
     *
     * @return The compiled statement.
     */
    public synchronized SQLiteStatement compile(SQLiteDatabase db) {
        // Synchronized so two threads cannot run the one-time prepare together. A new statement is
        // compiled on every call.
        String statement = prepare();
        return db.compileStatement(statement);
    }

    /**
     * Execute the statement in the provided database.
     *
     * @param db The database.
     * @param values The content values for the update/insert.
     *
     * @return The statement result.
     */
    public long exec(SQLiteDatabase db, ContentValues values) {
        SQLiteStatement compiled = compile(db);
        try {
            // SQLite bind indexes start at 1. A missing or null value binds NULL. Every Number
            // binds as a long, so 2.7 becomes 2. Values of other types are not bound.
            for (int i = 0; i < mArgs.size(); i++) {
                Object o = values.get(mArgs.get(i));
                if (o == null) {
                    compiled.bindNull(i + 1);
                } else if (o instanceof Number) {
                    Number n = (Number) o;
                    compiled.bindLong(i + 1, n.longValue());
                } else if (o instanceof String) {
                    compiled.bindString(i + 1, (String) o);
                }
            }
            // Returns the row id of the inserted row, or -1 if the insert fails. The statement is
            // closed either way.
            return compiled.executeInsert();
        } finally {
            compiled.close();
        }
    }
}
