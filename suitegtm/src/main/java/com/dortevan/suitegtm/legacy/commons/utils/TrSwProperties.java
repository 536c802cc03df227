/*
 * A Properties subclass whose getProperty lookups can pass the stored value through
 * TrSwEnvironmentVariablesUtils.resolveValueWithEnvVars. Whether substitution happens is fixed at
 * construction, and keys in the exclusion list, matched ignoring case, are returned raw.
 */
package com.dortevan.suitegtm.legacy.commons.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class TrSwProperties extends Properties {

    private static final long serialVersionUID = 1L;

    /**
     * Off by default, so the no-argument constructor returns values unchanged.
     */
    private boolean substEnvironementVariabels = false;
    /**
     * Upper-cased keys that are exempt from substitution. It stays null when substitution is off
     * or the list is empty, which exempts no key.
     */
    private List<String> unconsideredPropertiesToSubstitute;

   public TrSwProperties()
   {
       // Passes null defaults, so lookups only see this table.
       super(null);
   }

    public TrSwProperties(final boolean substProperties,
                          final List<String> unconsideredProperties)
    {
        this();
        this.substEnvironementVariabels = substProperties;
        if (substProperties &&
            unconsideredProperties != null && !unconsideredProperties.isEmpty()) {
            this.unconsideredPropertiesToSubstitute = new ArrayList<>();
            for(int position = 0; position < unconsideredProperties.size(); position++)
            {
                // Keys are upper-cased here and in substEnvVars so that exemptions match
                // regardless of case.
                this.unconsideredPropertiesToSubstitute.add(unconsideredProperties.get(position).toUpperCase());
            }
        }
    }


    @Override
    public String getProperty(final String key)
    {
      return this.substEnvVars(super.getProperty(key), key);
    }

    @Override
    public String getProperty(final String key, final String defaultValue)
    {
      // The fallback default also goes through substitution.
      return this.substEnvVars(super.getProperty(key, defaultValue), key);
    }

    private String substEnvVars(final String value, final String key) {
       String returnValue = value;
       final String keyToSearch = key.toUpperCase();
        if (this.substEnvironementVariabels &&
            (this.unconsideredPropertiesToSubstitute == null ||
            !this.unconsideredPropertiesToSubstitute.contains(keyToSearch))) {
            returnValue = TrSwEnvironmentVariablesUtils.resolveValueWithEnvVars(value);
        }
        return returnValue;
    }
}
