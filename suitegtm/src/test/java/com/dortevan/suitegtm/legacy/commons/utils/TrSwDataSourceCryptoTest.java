/*
 * Drives TrSwDataSourceCrypto as a JNDI ObjectFactory. It is handed a Reference of the kind a
 * container builds from a resource definition. It must return a DBCP BasicDataSource whose
 * username and password were stored encrypted with TrSwTaxitCryptograph, while the other
 * attributes pass through, with maxTotal parsed from its string form.
 */
package com.dortevan.suitegtm.legacy.commons.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

import org.apache.tomcat.dbcp.dbcp2.BasicDataSource;
import org.junit.jupiter.api.Test;

class TrSwDataSourceCryptoTest {

    /**
     * Builds the Reference with the DataSource type and this factory's class name; username and
     * password are added as given, so callers choose encrypted, plain or null values.
     */
    static Reference resource(String username, String password) {
        Reference ref = new Reference(DataSource.class.getName(), TrSwDataSourceCrypto.class.getName(), null);
        ref.add(new StringRefAddr("driverClassName", "com.microsoft.sqlserver.jdbc.SQLServerDriver"));
        ref.add(new StringRefAddr("url", "jdbc:sqlserver://dbserver:1433;databaseName=gtm"));
        ref.add(new StringRefAddr("username", username));
        ref.add(new StringRefAddr("password", password));
        ref.add(new StringRefAddr("maxTotal", "7"));
        return ref;
    }

    @Test
    void buildsTheDataSourceWithDecryptedUserAndPassword() throws Exception {
        Reference ref = resource(TrSwTaxitCryptograph.encrypt("gtm_user"), TrSwTaxitCryptograph.encrypt("s3cr3t"));
        BasicDataSource ds = (BasicDataSource) new TrSwDataSourceCrypto().getObjectInstance(ref, null, null, null);

        assertEquals("gtm_user", ds.getUsername());
        assertEquals("s3cr3t", ds.getPassword());
        assertEquals("jdbc:sqlserver://dbserver:1433;databaseName=gtm", ds.getUrl());
        // The string "7" must arrive as the int 7.
        assertEquals(7, ds.getMaxTotal());
    }

    @Test
    void refusesAnythingButAReferenceWithEncryptedCredentials() throws Exception {
        TrSwDataSourceCrypto factory = new TrSwDataSourceCrypto();
        // Anything other than a Reference is refused with IllegalArgumentException, and so is a
        // Reference whose password is null.
        assertThrows(IllegalArgumentException.class, () -> factory.getObjectInstance("jdbc/gtm", null, null, null));
        assertThrows(IllegalArgumentException.class,
                () -> factory.getObjectInstance(resource(TrSwTaxitCryptograph.encrypt("gtm_user"), null), null, null, null));
        // Plain-text credentials fail when the factory tries to decrypt them; the test requires
        // only that some exception is thrown.
        assertThrows(Exception.class, () -> factory.getObjectInstance(resource("gtm_user", "s3cr3t"), null, null, null));
    }
}
