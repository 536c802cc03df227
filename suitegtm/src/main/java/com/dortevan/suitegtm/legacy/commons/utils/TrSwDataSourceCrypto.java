/*
 * A JNDI object factory that rewrites the encrypted username and password entries of the incoming
 * Reference to their decrypted values, then lets the inherited Tomcat DBCP factory build the data
 * source from it. getObjectInstance drives the flow, and replacePasswordWithDecrypted edits the
 * same Reference in place, so the parent factory reads the plain values.
 */
package com.dortevan.suitegtm.legacy.commons.utils;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.apache.tomcat.dbcp.dbcp2.BasicDataSourceFactory;

public class TrSwDataSourceCrypto extends BasicDataSourceFactory {

	protected static final String DATA_SOURCE_FACTORY_PROP_USERNAME = "username";
	protected static final String DATA_SOURCE_FACTORY_PROP_PASSWORD = "password";


	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception {

		System.out.println("Criptografia de dados do Resource ");
		if (obj instanceof Reference) {

			Reference ref = ((Reference) obj);

			// Both entries must be rewritten before super.getObjectInstance reads the Reference;
			// an absent entry is skipped with no error, because the loop finds no matching type.
			replacePasswordWithDecrypted(ref, DATA_SOURCE_FACTORY_PROP_USERNAME);
			System.out.println("Descriptografando username");
			replacePasswordWithDecrypted(ref, DATA_SOURCE_FACTORY_PROP_PASSWORD);
			System.out.println("Descriptografando password");

			return super.getObjectInstance(obj, name, nameCtx, environment);
		}

		throw new IllegalArgumentException("Expecting javax.naming.Reference as object type not " + obj.getClass().getName());

	}

	/**
	 * Substitui o valor criptografado da propriedade informada pelo valor descriptografado.
	 *
	 * @param reference
	 * @param key
	 * @throws Exception
	 */
	public static void replacePasswordWithDecrypted(Reference reference, String key) throws Exception {

		if (reference == null) {
			throw new IllegalArgumentException("Reference object must not be null");
		}

		for (int i = 0; i < reference.size(); i++) {

			RefAddr addr = reference.get(i);
			if (key.equals(addr.getType())) {
				if (addr.getContent() == null) {
					throw new IllegalArgumentException("User or Password must not be null for key " + key);
				}
				String decrypted = TrSwTaxitCryptograph.decrypt(addr.getContent().toString());
				// Removing and re-adding at index i keeps the address order, and break ends the
				// scan at the first match, so a duplicate key keeps its encrypted value.
				reference.remove(i);
				reference.add(i, new StringRefAddr(key, decrypted));
				break;
			}
		}
	}

}
