/*
 * Wraps another DataSource so that each connection it hands out is first switched to the database
 * schema of the current execution context. Both getConnection variants delegate to the wrapped
 * source and pass the result through decorateWithSchema.
 */
package com.ixvovex.pro.data.db;

import com.ixvovex.pro.common.context.ExecutionContextManager;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.AbstractDataSource;

/**
 * Automatically switches schema for the datasource with the schema of the current execution context.
 */
public class ProxyDataSourceWithSchemaChange extends AbstractDataSource {

    private final DataSource proxied;


    public ProxyDataSourceWithSchemaChange(DataSource proxied) {
        this.proxied = proxied;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return decorateWithSchema(proxied.getConnection());
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return decorateWithSchema(proxied.getConnection(username, password));
    }

    private Connection decorateWithSchema(Connection connection) throws SQLException {
        // The schema is read when the connection is obtained, so the connection follows whatever
        // context is active at that moment.
        String databaseSchema = ExecutionContextManager.getDbSchemaOrDefault();
        connection.setSchema(databaseSchema);
        return connection;
    }
}
