/*
 * Base for a queued unit of web navigation that pairs an action with a navigation context, keeping
 * both the caller's context and a clone for the worker to change. A worker thread reads the
 * remaining wait time and calls beforeNavigation. It then runs the action on the clone and calls
 * afterNavigation with both contexts. chainAction lets a subclass run further actions on the same
 * clone and web client instance.
 */
package com.dortevan.suitegtm.commons.webnavigation.thread;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.context.AbstractWebNavigationContext;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;

import java.util.Date;

public abstract class AbstractWebActionThread<T extends AbstractWebNavigationContext> {

    private AbstractWebAction<T> webAction;

    private T navigationContextOriginal;
    private T navigationContext;
    private Date creationTime;
    private int waitTime;

    public AbstractWebActionThread(final AbstractWebAction<T> webAction, final T navigationContext) {
        this.webAction = webAction;
        navigationContextOriginal = navigationContext;
        // The clone keeps the worker's changes off the caller's object; the unchecked cast assumes
        // clone returns the same subtype.
        this.navigationContext = (T) navigationContext.clone();
        // creationTime starts the wait period, so time spent queued counts against waitTime.
        creationTime = new Date();
        waitTime = 0;
    }

    public AbstractWebActionThread(final AbstractWebAction<T> webAction, final T navigationContext, final int waitTime) {
        this.webAction = webAction;
        navigationContextOriginal = navigationContext;
        this.navigationContext = (T) navigationContext.clone();
        creationTime = new Date();
        this.waitTime = waitTime;
    }

    public abstract void beforeNavigation(T originalContext, T threadContext) throws EnvironmentConfigurationException;

    public abstract void afterNavigation(T originalContext, T threadContext) throws WebNavigationException;

    public AbstractWebAction<T> getWebAction() {
        return webAction;
    }

    public void setWebAction(final AbstractWebAction<T> webAction) {
        this.webAction = webAction;
    }

    public T getNavigationContextOriginal() {
        return navigationContextOriginal;
    }

    public T getNavigationContextThread() {
        return navigationContext;
    }

    /**
     * Returns the milliseconds left of the wait, measured from construction; e.g. waitTime 5000
     * with 1200 ms elapsed gives 3800. Once the wait has passed the result turns negative, and
     * zero means no wait was set.
     */
    public long getWaitTime() {
        if (waitTime > 0) {
            final long diffInMillies = new Date().getTime() - creationTime.getTime();
            return waitTime - diffInMillies;
        }
        return 0;
    }

    public void setWaitTime(final int waitTime) {
        this.waitTime = waitTime;
    }

    /**
     * Builds the action through its no-argument constructor; instantiation and access failures
     * become WebNavigationException naming the class.
     */
    protected int chainAction(final Class<? extends AbstractWebAction<T>> actionClass) throws WebNavigationException {
        AbstractWebAction<T> chainedAction;
        try {
            chainedAction = actionClass.newInstance();
            return chainAction(chainedAction);
        } catch (final InstantiationException e) {
            throw new WebNavigationException(MessageKey.SW_WEB_NAV_ACTION_CHAINING_FAILED, e, actionClass.getName());
        } catch (final IllegalAccessException e) {
            throw new WebNavigationException(MessageKey.SW_WEB_NAV_ACTION_CHAINING_FAILED, e, actionClass.getName());
        }
    }

    /**
     * The chained action takes this request's action as its parent, reuses its web client instance
     * name, and works on the same thread context, so its changes are visible here; returns
     * callAction's result.
     */
    protected int chainAction(final AbstractWebAction<T> actionInstance) throws WebNavigationException {
        actionInstance.setParentAction(getWebAction());
        actionInstance.setWebClientInstanceName(getWebAction().getWebClientInstanceName());
        actionInstance.setNavigationContext(getNavigationContextThread());
        return actionInstance.callAction(getNavigationContextThread());
    }
}
