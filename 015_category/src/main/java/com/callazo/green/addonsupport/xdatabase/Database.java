/*
 * Builds SQL for a subclass's schema and runs it over one JDBC connection kept per instance.
 * create() or connect() must run first: they open the connection and keep it only once the schema
 * is made or its recorded version matches, and the other work methods throw IllegalStateException
 * until then. buildSelect, buildUpdate and buildDelete give Query and Update objects, which the
 * inner Access turns into prepared statements whose parameters are bound in order. runUpdate wraps
 * a task in one transaction, while runQuery, execute and insert leave committing to the
 * connection's auto-commit mode.
 */
package com.callazo.green.addonsupport.xdatabase;

import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.green.addonsupport.xdatabase.dsl.SqlFragment;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * A database reached over JDBC, described by a schema that a subclass builds. create() makes the
 * tables and records the schema version; connect() checks that version. Every value goes into
 * the SQL as a statement parameter.
 */
public abstract class Database {
    /**
     * Holds one row per database name with its schema version; create() writes it and connect()
     * reads it.
     */
    private static final String VERSION_TABLE = "xdatabase_version";

    private final String name;
    private final int version;
    protected final DatabaseSchema schema = new DatabaseSchema();
    /**
     * Null before connect() or create() and after close(); each successful connect or create
     * replaces it.
     */
    private DatabaseConnection connection;

    protected Database(String name, int version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public DatabaseSchema getSchema() {
        return schema;
    }

    /** The open connection, or null. */
    protected DatabaseConnection connection() {
        // A connection that reports itself closed, or whose state cannot be read, counts as
        // absent, so callers get null rather than a dead connection.
        return connection == null || connection.isClosed() ? null : connection;
    }

    /** The connection to work on; a subclass may reconnect here. */
    protected DatabaseConnection getConnection() {
        DatabaseConnection open = connection();
        if (open == null)
            throw new IllegalStateException("Connection not established.  Must call connect or create before using the database.");
        return open;
    }

    /**
     * Wraps DriverManager's SQLException; the message shows the info's toString, which holds the
     * URL and user but not the password.
     */
    private static Connection open(DatabaseConnectionInfo info) throws DatabaseException {
        try {
            return DriverManager.getConnection(info.getUrl(), info.getUser(), info.getPasswd());
        } catch (SQLException e) {
            throw new DatabaseException("Cannot connect to " + info, e);
        }
    }

    /** Connects to an existing database and checks its schema version. */
    public void connect(DatabaseConnectionInfo info) throws DatabaseException, DatabaseVersionMismatchException {
        Connection jdbc = open(info);
        int found;
        try (PreparedStatement statement = jdbc.prepareStatement("SELECT version FROM " + VERSION_TABLE + " WHERE name = ?")) {
            statement.setString(1, name);
            try (ResultSet rows = statement.executeQuery()) {
                // No row for this name yields -1, which then fails the version check below and is
                // reported as the found version.
                found = rows.next() ? rows.getInt(1) : -1;
            }
        } catch (SQLException e) {
            // A failing query, such as one on a database without the version table, closes the
            // fresh connection before reporting that there is no schema version.
            closeQuietly(jdbc);
            throw new DatabaseException("Database " + name + " at " + info + " has no schema version", e);
        }
        // The connection is kept only when the versions match; on a mismatch it is closed and the
        // field keeps its former value.
        if (found != version) {
            closeQuietly(jdbc);
            throw new DatabaseVersionMismatchException(name, found, version);
        }
        connection = new DatabaseConnection(jdbc);
    }

    /** Connects to an empty database and creates the tables of the schema in it. */
    public void create(DatabaseConnectionInfo info) throws DatabaseException {
        Connection jdbc = open(info);
        try (Statement statement = jdbc.createStatement()) {
            statement.executeUpdate("CREATE TABLE " + VERSION_TABLE + " (name VARCHAR(255) NOT NULL, version INTEGER NOT NULL)");
            for (TableSchema table : schema.getTables())
                statement.executeUpdate(table.createStatement());
            // Foreign keys are added in a second pass, after every table exists, so a key may
            // reference a table that comes later in the schema's list.
            for (TableSchema table : schema.getTables()) {
                for (ForeignKey key : table.getForeignKeys())
                    statement.executeUpdate(foreignKeyStatement(key));
            }
            // The version row is written last, so it is only reached after every table and key
            // statement succeeded.
            try (PreparedStatement insert = jdbc.prepareStatement("INSERT INTO " + VERSION_TABLE + " (name, version) VALUES (?, ?)")) {
                insert.setString(1, name);
                insert.setInt(2, version);
                insert.executeUpdate();
            }
        } catch (SQLException e) {
            closeQuietly(jdbc);
            throw new DatabaseException("Cannot create database " + name + " at " + info, e);
        }
        connection = new DatabaseConnection(jdbc);
    }

    /**
     * Pairs columns by position: a key fk on orders(customer) referencing customers(id) gives
     * ALTER TABLE orders ADD CONSTRAINT fk FOREIGN KEY (customer) REFERENCES customers (id).
     */
    private static String foreignKeyStatement(ForeignKey key) {
        StringBuilder sql = new StringBuilder("ALTER TABLE " + key.getTable().getName() + " ADD CONSTRAINT " + key.getName()
                + " FOREIGN KEY (");
        appendNames(sql, key.getColumns());
        sql.append(") REFERENCES ").append(key.getReferencedTable().getName()).append(" (");
        appendNames(sql, key.getReferencedColumns());
        return sql.append(')').toString();
    }

    /**
     * Separates names with a comma and no leading one: columns a and b give "a, b".
     */
    private static void appendNames(StringBuilder sql, Column[] columns) {
        for (int i = 0; i < columns.length; i++)
            sql.append(i > 0 ? ", " : "").append(columns[i].getName());
    }

    public void close() {
        // A second call finds the field null and does nothing.
        if (connection != null)
            connection.close();
        connection = null;
    }

    public Query buildSelect(SQLType<?>... columns) {
        return new Query(columns);
    }

    public Update buildUpdate(SetExpression... sets) {
        if (sets.length == 0)
            throw new IllegalArgumentException("An update needs at least one value");
        // The table comes from the first set's column, and the SQL writes every set's column name
        // under that one table.
        return new Update(sets[0].getColumn().getTable(), sets);
    }

    public Update buildDelete(TableSchema table) {
        // A null set array is how Update.toSql tells a DELETE from an UPDATE.
        return new Update(table, null);
    }

    public <T> T runQuery(QueryTask<T> task) throws DatabaseException {
        // Opens no transaction of its own; the task's Access works on the shared connection in
        // whatever commit mode it is in.
        return task.execute(new Access(getConnection().getJdbcConnection()));
    }

    /** Runs the task in one transaction: all its changes are kept, or none when it fails. */
    public void runUpdate(UpdateTask task) throws DatabaseException {
        Connection jdbc = getConnection().getJdbcConnection();
        try {
            // With auto-commit off, every statement of the task joins one transaction that is
            // committed only after the task returns.
            jdbc.setAutoCommit(false);
            task.execute(new Access(jdbc));
            jdbc.commit();
        } catch (DatabaseException | RuntimeException e) {
            try {
                jdbc.rollback();
            } catch (SQLException ignored) {
                // the original failure is reported
            }
            throw e;
        } catch (SQLException e) {
            try {
                jdbc.rollback();
            } catch (SQLException ignored) {
                // the original failure is reported
            }
            throw new DatabaseException("Cannot commit", e);
        } finally {
            // Runs on every path, so later runQuery, execute and insert calls go back to
            // committing each statement on its own.
            try {
                jdbc.setAutoCommit(true);
            } catch (SQLException ignored) {
                // the connection is unusable anyway
            }
        }
    }

    public void execute(Update... updates) throws DatabaseException {
        Access access = new Access(getConnection().getJdbcConnection());
        // Each update runs as its own statement; a failure stops the loop and leaves the earlier
        // updates applied.
        for (Update update : updates)
            access.execute(update);
    }

    /** Inserts one row into the table of the values and returns its generated key (null without one). */
    public Number insert(SetExpression... values) throws DatabaseException {
        return new Access(getConnection().getJdbcConnection()).insert(values);
    }

    private static void closeQuietly(Connection jdbc) {
        try {
            jdbc.close();
        } catch (SQLException ignored) {
            // nothing to do
        }
    }

    /**
     * JDBC parameter indexes start at 1, so the i-th collected parameter fills placeholder i + 1.
     */
    private static void bind(PreparedStatement statement, List<Object> parameters) throws SQLException {
        for (int i = 0; i < parameters.size(); i++)
            statement.setObject(i + 1, parameters.get(i));
    }

    /** Runs statements on one JDBC connection. */
    private static final class Access implements DatabaseWriteAccess {
        private final Connection jdbc;

        Access(Connection jdbc) {
            this.jdbc = jdbc;
        }

        public Result execute(Query query) throws DatabaseException {
            SqlFragment sql = query.toSql();
            PreparedStatement statement = null;
            try {
                statement = jdbc.prepareStatement(sql.getSql());
                bind(statement, sql.getParameters());
                // The statement stays open on success because closing it would close the ResultSet
                // the Result reads from; it is closed here only on failure.
                return new Result(statement.executeQuery(), query.getSelected());
            } catch (SQLException e) {
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLException ignored) {
                        // the original failure is reported
                    }
                }
                throw new DatabaseException("Query failed: " + sql, e);
            }
        }

        public void execute(Update update) throws DatabaseException {
            SqlFragment sql = update.toSql();
            try (PreparedStatement statement = jdbc.prepareStatement(sql.getSql())) {
                bind(statement, sql.getParameters());
                statement.executeUpdate();
            } catch (SQLException e) {
                throw new DatabaseException("Update failed: " + sql, e);
            }
        }

        public Number insert(SetExpression... values) throws DatabaseException {
            if (values.length == 0)
                throw new DatabaseException("An insert needs at least one value");
            TableSchema table = values[0].getColumn().getTable();
            // For values on a.x and a.y this builds INSERT INTO a (x, y) VALUES (?, ?), taking the
            // table from the first value.
            StringBuilder sql = new StringBuilder("INSERT INTO " + table.getName() + " (");
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < values.length; i++) {
                sql.append(i > 0 ? ", " : "").append(values[i].getColumn().getName());
                marks.append(i > 0 ? ", ?" : "?");
            }
            sql.append(") VALUES (").append(marks).append(')');
            Column key = table.getAutoGenerate();
            try (PreparedStatement statement = key == null ? jdbc.prepareStatement(sql.toString())
                    : jdbc.prepareStatement(sql.toString(), new String[] {key.getName()})) {
                for (int i = 0; i < values.length; i++)
                    statement.setObject(i + 1, values[i].getValue());
                statement.executeUpdate();
                if (key == null)
                    return null;
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    // A driver that returns no key row gives null; otherwise the first value is
                    // cast to Number.
                    return keys.next() ? (Number) keys.getObject(1) : null;
                }
            } catch (SQLException e) {
                throw new DatabaseException("Insert failed: " + sql, e);
            }
        }
    }
}
