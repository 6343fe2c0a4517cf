package com.velnenor.picnic.disklrucache.sqlite.db;

/**
 * Statement builder base class.
 */
public class StatementBuilder {

    /**
     * The statement being built.
     */
    protected StringBuilder mStatement = new StringBuilder();

    /**
     * The prepared statement.
     */
    protected String mPrepared;

    /**
     * Prepare the statement.
     *
     * @return The statement.
     */
    public String prepare() {
        // Runs only once: the text is cached and mStatement is cleared. Later appends throw
        // NullPointerException, so all builder calls must come before prepare. Subclasses check
        // mStatement to append their tail only once.
        if (mPrepared == null) {
            mPrepared = mStatement.toString();
            mStatement = null;
        }
        return mPrepared;
    }

    @Override
    public String toString() {
        // Before prepare this shows the partial statement built so far.
        return mPrepared == null ? mStatement.toString() : mPrepared;
    }

    /**
     * Create a create table statement.
     *
     * @param tableName The table name.
     *
     * @return The builder.
     */
    public static CreateTable createTable(String tableName) {
        return new CreateTable(tableName);
    }

    /**
     * Create an update or insert statement.
     *
     * @param tableName The table name.
     *
     * @return The builder.
     */
    public static UpdateOrInsert updateOrInsert(String tableName) {
        return new UpdateOrInsert(tableName);
    }

    /**
     * Create a trigger statement.
     *
     * @param triggerName The trigger name.
     *
     * @return The builder.
     */
    public static Trigger createTrigger(String triggerName) {
        return new Trigger(triggerName);
    }

    /**
     * Instances come from the static factory methods.
     */
    protected StatementBuilder() {
    }
}
