package com.callazo.green.addonsupport.xdatabase;

/**
 * Where a database is and who logs in: a JDBC URL (for a host, port and database name it is a
 * PostgreSQL URL), the user and the password.
 */
public class DatabaseConnectionInfo {
    private final String url;
    private final String user;
    private final String passwd;

    public DatabaseConnectionInfo(String url, String user, String passwd) {
        this.url = url;
        this.user = user;
        this.passwd = passwd;
    }

    public DatabaseConnectionInfo(String host, int port, String databaseName, String user, String passwd) {
        this("jdbc:postgresql://" + host + ":" + port + "/" + databaseName, user, passwd);
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPasswd() {
        return passwd;
    }

    public String toString() {
        return url + " (" + user + ")";
    }
}
