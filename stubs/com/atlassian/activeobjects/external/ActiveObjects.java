// Replacement for the host's ActiveObjects service: hands on to the ActiveObjects library's EntityManager.
package com.atlassian.activeobjects.external;

import java.sql.SQLException;

import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.builder.EntityManagerBuilder;

public class ActiveObjects {
    private final EntityManager entityManager;

    @SafeVarargs
    public ActiveObjects(String jdbcUrl, Class<? extends RawEntity<?>>... entities) throws SQLException {
        // The host supplies ActiveObjects as an interface; this class instead opens its own
        // database from a JDBC URL and migrates the tables when built.
        entityManager = EntityManagerBuilder.url(jdbcUrl).username("sa").password("").none()
                .tableNameConverter(new AtlassianTableNameConverter(name -> "AO_4E0A1B_" + name))
                .fieldNameConverter(new AtlassianFieldNameConverter())
                .build();
        entityManager.migrate(entities);
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            return entityManager.find(type, query);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        try {
            return entityManager.create(type, params);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void delete(RawEntity<?>... entities) {
        try {
            entityManager.delete(entities);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
