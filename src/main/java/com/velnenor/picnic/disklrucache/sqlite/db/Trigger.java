package com.velnenor.picnic.disklrucache.sqlite.db;

/**
 * Builder for CREATE TRIGGER statements.
 */
public class Trigger extends StatementBuilder {

    /**
     * Constructor.
     * @param triggerName The trigger name.
     */
    Trigger(String triggerName) {
        // Every method appends its token and a space, with no order check, so calls must follow
        // SQL order. For example,
        // after().delete().on("A").begin().delete().from("B").where().col("x").eq().oldCol("y")
        // gives "CREATE TRIGGER t AFTER DELETE ON A BEGIN DELETE FROM B WHERE x = old.y ; END".
        mStatement.append("CREATE TRIGGER ");
        mStatement.append(triggerName);
        mStatement.append(" ");
    }

    /**
     * Specify after trigger restriction.
     *
     * @return The builder.
     */
    public Trigger after() {
        mStatement.append("AFTER ");
        return this;
    }

    /**
     * Specify delete trigger restriction.
     *
     * @return The builder.
     */
    public Trigger delete() {
        mStatement.append("DELETE ");
        return this;
    }

    /**
     * Specify target of restriction.
     *
     * @param tableName The table name.
     *
     * @return The builder.
     */
    public Trigger on(String tableName) {
        mStatement.append("ON ");
        mStatement.append(tableName);
        mStatement.append(" ");
        return this;
    }

    /**
     * Begin trigger statement.
     *
     * @return The builder.
     */
    public Trigger begin() {
        mStatement.append("BEGIN ");
        return this;
    }

    /**
     * Specify delete from restriction.
     *
     * @param tableName The table name.
     *
     * @return The builder.
     */
    public Trigger from(String tableName) {
        mStatement.append("FROM ");
        mStatement.append(tableName);
        mStatement.append(" ");
        return this;
    }

    /**
     * Specify where restriction.
     *
     * @return The builder.
     */
    public Trigger where() {
        mStatement.append("WHERE ");
        return this;
    }

    /**
     * Specify an old column compare.
     *
     * @param col The column name.
     *
     * @return The builder.
     */
    public Trigger oldCol(String col) {
        // In SQLite, old. refers to the deleted or updated row as seen from the trigger body.
        mStatement.append("old.");
        mStatement.append(col);
        mStatement.append(" ");
        return this;
    }

    /**
     * Specify an equals compare.
     *
     * @return The builder.
     */
    public Trigger eq() {
        mStatement.append("= ");
        return this;
    }

    /**
     * Specify an and restriction.
     *
     * @return The builder.
     */
    public Trigger and() {
        mStatement.append("AND ");
        return this;
    }

    /**
     * Specify a select statement.
     *
     * @return The builder.
     */
    public Trigger select() {
        mStatement.append("SELECT ");
        return this;
    }

    /**
     * Specify a column.
     *
     * @param col The column name.
     *
     * @return The builder.
     */
    public Trigger col(String col) {
        mStatement.append(col);
        mStatement.append(" ");
        return this;
    }

    /**
     * Append raw SQL to the statement.
     *
     * @param sql The raw SQL.
     *
     * @return The builder.
     */
    public Trigger raw(String sql) {
        // Appended as is, without quoting.
        mStatement.append(sql);
        mStatement.append(" ");
        return this;
    }

    @Override
    public String prepare() {
        if (mStatement != null) {
            // Closes the body, so the last statement in the body needs no semicolon of its own. A
            // second prepare skips this.
            mStatement.append("; END");
        }
        return super.prepare();
    }
}
