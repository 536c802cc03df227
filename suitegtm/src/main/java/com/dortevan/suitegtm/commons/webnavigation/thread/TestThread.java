/*
 * Test thread that stores its name under the log4j ThreadContext key threadName and then logs one
 * debug line, so per-thread log routing can be checked.
 */
package com.dortevan.suitegtm.commons.webnavigation.thread;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public class TestThread extends Thread{
    private static final Logger LOGGER = LogManager.getLogger(TestThread.class);
    private final String name;
    public TestThread(String name){
        this.name = name;
    }
    @Override
    public void run() {
        ThreadContext.put("threadName", name);
        for (int i = 0; i < 1; i++) {
            LOGGER.debug(LOGGER.getName() + " " + i);
        }
    }
}
