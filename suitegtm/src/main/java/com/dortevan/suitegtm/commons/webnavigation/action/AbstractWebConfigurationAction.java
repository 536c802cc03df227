package com.dortevan.suitegtm.commons.webnavigation.action;

import com.dortevan.suitegtm.commons.webnavigation.context.AbstractWebNavigationContext;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;

/**
 * Represents an action that has a specific purpose of handle endpoints and dependencies
 * of an external client such as a web site or web service accessed via HTTP. 
 *
 * @param <T> - navigation context to which this action is bound.
 */
public abstract class AbstractWebConfigurationAction<T extends AbstractWebNavigationContext > 
							extends AbstractWebAction<T> {

	@Override
	protected int doAction(T navigationContext) throws WebNavigationException {
		// Configuration actions run through doConfigurationAction whether they are started by
		// callAction or by callConfigurationAction.
		return doConfigurationAction(navigationContext);
	}

	/**
	 * Public method to be used in cases of an action being called by another one. 
	 * 
	 * @param navigationContext The current context of navigation, so that data from previous/beginning steps in the
	 * navigation can be obtained.
	 * @return int - The status action code.<br/>
	 * 
	 * @throws EnvironmentConfigurationException 
	 */
	public int callConfigurationAction(T navigationContext) throws EnvironmentConfigurationException {
		
		// This has the same effect as callAction, but declares only
		// EnvironmentConfigurationException to the caller.
		setNavigationContext(navigationContext);
		
		return doConfigurationAction(navigationContext); 
	}
	
	/**
	 * Subclasses must override this method by placing the actual code to be executed in the container method when 
	 * calling callAction().
	 * 
	 * @param navigationContext The current context of navigation, so that data from previous/beginning steps in the
	 * navigation can be obtained.
	 * 
	 * @return The status action code.
	 * @throws EnvironmentConfigurationException
	 */
	protected abstract int doConfigurationAction(T navigationContext)
											throws EnvironmentConfigurationException;
	
	/**
	 * Converts exceptions to environment configuration exception wrapper.
	 * @param e Web navigation exception.
	 * @return Environment Configuration Exception instance wrapping the web navigation exception.
	 */
	private EnvironmentConfigurationException normalizeToEnvironmentConfigurationException(WebNavigationException e) {
		// An exception that is already of this type is passed through, not wrapped again, so
		// nested chains don't stack wrappers.
		if( e instanceof EnvironmentConfigurationException ) {
			return (EnvironmentConfigurationException) e;
		}
		else {
			return new EnvironmentConfigurationException(e);
		}
	}
    
	/**
	 * Type-safe chaining method via class reference.
	 * @param actionClass A configuration action class reference.
	 * @return Status code from the chained action.
	 * @throws EnvironmentConfigurationException Upon any WebNavigationException thrown by the chained action.
	 */
	protected int chainConfigurationAction(
			Class<? extends AbstractWebConfigurationAction<T>> actionClass)
			throws EnvironmentConfigurationException {
		try {
			return super.chainAction(actionClass);
		}
		catch( WebNavigationException e ) {
			throw normalizeToEnvironmentConfigurationException(e);
		}
	}
    
	/**
	 * Type-safe chaining method via instance.
	 * @param actionInstance A configuration action instance.
	 * @return Status code from the chained action.
	 * @throws EnvironmentConfigurationException Upon any WebNavigationException thrown by the chained action.
	 */
	protected int chainConfigurationAction(AbstractWebAction<T> actionInstance) 
											throws EnvironmentConfigurationException {
		try {
			// Any AbstractWebAction<T> is accepted here, not only configuration actions. Its
			// WebNavigationException is converted on the way out.
			return super.chainAction(actionInstance);
		}
		catch( WebNavigationException e ) {
			throw normalizeToEnvironmentConfigurationException(e);
		}
	}
}
