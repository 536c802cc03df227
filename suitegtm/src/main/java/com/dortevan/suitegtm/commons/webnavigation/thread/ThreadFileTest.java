/*
 * Starts five TestThreads with distinct names and returns without joining them; the final remove
 * clears threadName only in the main thread's context, since ThreadContext is per thread.
 */
package com.dortevan.suitegtm.commons.webnavigation.thread;

import org.apache.logging.log4j.ThreadContext;

public class ThreadFileTest {

    public static void main(String[] args) {

        new TestThread("task-5").start();
        new TestThread("task-2").start();
        new TestThread("task-3").start();
        new TestThread("task-4").start();
        new TestThread("task-1").start();
        ThreadContext.remove("threadName");
    }

}
