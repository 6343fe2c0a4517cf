package com.velnenor.picnic.disklrucache.sqlite.db;

/**
 * Builder for CREATE TABLE statements.
 * <p>
 * Methods should be called in the order expected when printing the statement.
 */
public class CreateTable extends StatementBuilder {

    /**
     * Foreign keys are collected here and appended after all columns and constraints, because SQL
     * requires table constraints to follow the column definitions.
     */
    private StringBuilder mForeignKeys = new StringBuilder();
    /**
     * Index statements are kept apart and emitted after the closing parenthesis as separate CREATE
     * INDEX statements.
     */
    private StringBuilder mIndex = new StringBuilder();

    private int mParamCount;
    private String mCurrentCol;
    private String mTableName;

    /**
     * Shared by constraints and indexes, so names never repeat within one builder. For example,
     * one unique() call and four index() calls give constraint1 and index2 to index5.
     */
    private int mConstraintNameCount;

    /**
     * Constructor.
     *
     * @param tableName The table name.
     */
    CreateTable(String tableName) {
        mStatement.append("CREATE TABLE ");
        mStatement.append(tableName);
        mStatement.append(" (");

        mTableName = tableName;
    }

    /**
     * Create a column.
     *
     * @param name The column name.
     *
     * @return This statementbuilder instance.
     */
    public CreateTable col(String name) {
        beginParam();
        mStatement.append(name);
        mStatement.append(" ");
        // Remembered so that foreign() applies to the last column started.
        mCurrentCol = name;
        return this;
    }

    /**
     * Specify data type of the column.
     *
     * @return This statementbuilder instance.
     */
    public CreateTable integer() {
        mStatement.append("INTEGER ");
        return this;
    }

    /**
     * Specify primary key on the column.
     *
     * @return This statementbuilder instance.
     */
    public CreateTable primaryKey() {
        mStatement.append("PRIMARY KEY ");
        return this;
    }

    /**
     * Specify auto increment on the column.
     *
     * @return This statementbuilder instance.
     */
    public CreateTable autoIncrement() {
        mStatement.append("AUTOINCREMENT ");
        return this;
    }

    /**
     * Specify data type of the column.
     *
     * @return This statementbuilder instance.
     */
    public CreateTable text() {
        mStatement.append("TEXT ");
        return this;
    }

    /**
     * Specify not null on the column.
     *
     * @return This statementbuilder instance.
     */
    public CreateTable notNull() {
        mStatement.append("NOT NULL ");
        return this;
    }

    /**
     * Specify foreign key constraint on this column.
     *
     * @param foreignTable The foreign table name.
     * @param foreignColumn The foreign column name.
     *
     * @return This statementbuilder instance.
     */
    public CreateTable foreign(String foreignTable, String foreignColumn) {
        // A table may get several foreign keys. They join into one comma-separated list, e.g.
        // "FOREIGN KEY(thumbId) REFERENCES ThumbnailRecord(id)".
        if (mForeignKeys.length() > 0) {
            mForeignKeys.append(", ");
        }
        mForeignKeys.append("FOREIGN KEY(" + mCurrentCol + ") REFERENCES " + foreignTable + "(" + foreignColumn + ")");
        return this;
    }

    /**
     * Specify data type of the column.
     *
     * @return This statementbuilder instance.
     */
    public CreateTable bigint() {
        mStatement.append("BIGINT ");
        return this;
    }

    /**
     * Create a unique constraint on the provided columns.
     *
     * @param columns The column names.
     *
     * @return This statementbuilder instance.
     */
    public CreateTable unique(String ... columns) {
        // SQL needs table constraints after all column definitions, so call this after the last
        // col().
        beginParam();

        mStatement.append("CONSTRAINT constraint");
        mStatement.append(++mConstraintNameCount);
        mStatement.append(" UNIQUE (");

        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                mStatement.append(", ");
            }
            mStatement.append(columns[i]);
        }

        mStatement.append(")");

        return this;
    }

    /**
     * Create a normal index for the provided columns.
     *
     * @param columns The column names.
     */
    public void index(String ... columns) {
        // Returns nothing, so it ends a chain. Call it before prepare, because indexes added later
        // never reach the statement.
        createIndex(false, columns);
    }

    /**
     * Create a unique index for the provided columns.
     *
     * @param columns The column names.
     */
    public void uniqueIndex(String ... columns) {
        createIndex(true, columns);
    }

    @Override
    public String prepare() {
        // mStatement is null after the first prepare. The tail is therefore appended only once,
        // and later calls return the cached string.
        if (mStatement != null) {
            if (mForeignKeys.length() > 0) {
                beginParam();
                mStatement.append(mForeignKeys.toString());
            }
            mStatement.append(");");
            mStatement.append(mIndex.toString());
        }
        return super.prepare();
    }

    /**
     * Start a new parameter in the statement, i.e. insert comma if necessary.
     */
    private void beginParam() {
        // Puts a comma before every column or constraint except the first.
        if (mParamCount > 0) {
            mStatement.append(", ");
        }
        mParamCount++;
    }

    private void createIndex(boolean isUnique, String ... columns) {
        mIndex.append("CREATE ");
        if (isUnique) {
            mIndex.append("UNIQUE ");
        }
        mIndex.append("INDEX index");
        mIndex.append(++mConstraintNameCount);
        mIndex.append(" ON ");
        mIndex.append(mTableName);
        mIndex.append(" (");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                mIndex.append(", ");
            }
            mIndex.append(columns[i]);
        }
        mIndex.append("); ");
    }
}
