package com.dortevan.suitegtm.commons.webnavigation.context;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Abstract super class for dynamic navigation contexts. Contexts are used to
 * store data and to exchange data from one step of navigation flow to both
 * future steps and recovery steps.
 * </p>
 * <p>
 * This class provides the "application parameters" sort of context, which just
 * stores immutable data that is passed to context, which makes this context is
 * readable right from the start of the navigation flow. No writes are allowed.
 * </p>
 * 
 */
public abstract class AbstractWebNavigationContext implements Cloneable {

    private Map<String, String> attributesMap = new HashMap<String, String>();

    private String[] applicationParameters;

    private int threadNumber;

    /**
     * <p>
     * Default constructor. Subclasses that provide the constructor with
     * "application parameters" may be particularly benefited from this one.
     * </p>
     * 
     */
    public AbstractWebNavigationContext() {
        // leave applicationParameters with null value
        applicationParameters = null;
    }

    /**
     * <p>
     * Constructor that receives one or more string application parameters to
     * keep as immutable data.
     * </p>
     * 
     * @param applicationParameters
     *            array of immutable parameters that will be used as such
     */
    public AbstractWebNavigationContext(String... applicationParameters) {
        this.applicationParameters = applicationParameters;
    }

    public String getAttribute(String attributeName) {
        return attributesMap.get(attributeName);
    }

    public void setAttribute(String attributeName, String newValue) {
        attributesMap.put(attributeName, newValue);
    }

    /**
     * <p>
     * Returns application parameter indexed by index, or null if no parameter
     * is associated to such index or if no parameters were received at this
     * context's constructor.
     * </p>
     * 
     * @param index
     *            index of parameter to retrieve.
     * @return application parameter or null if not found.
     */
    public String getApplicationParameter(int index) {
        if (applicationParameters == null || applicationParameters.length <= index) {
            return null;
        }
        return applicationParameters[index];
    }

    /**
     * <p>
     * Returns the quantity of application parameters this context is holding.
     * This counting includes data passed to this context's constructor and
     * null values effectively passed.
     * </p>
     * 
     * @return the quantity of application parameters this context is holding,
     *         or zero if no parameters have been set.
     */
    public int getApplicationParametersCount() {
        if (applicationParameters != null) {
            return applicationParameters.length;
        }
        return 0;
    }

    public int getThreadNumber() {
        return threadNumber;
    }

    public void setThreadNumber(int threadNumber) {
        this.threadNumber = threadNumber;
    }

    /**
     * <p>
     * Returns a copy of this context for a navigation thread: the attributes
     * map is copied, the application parameters are shared.
     * </p>
     * 
     * @return copy of this context
     */
    @Override
    public AbstractWebNavigationContext clone() {
        try {
            AbstractWebNavigationContext clone = (AbstractWebNavigationContext) super.clone();
            clone.attributesMap = new HashMap<String, String>(attributesMap);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

}
