/*
 * Checks the request queue runner of AbstractWebNavigationSolution: doNavigation queues six
 * requests, and runThreads is expected to drain the queue with the given number of threads. Each
 * request runs its action with a context carrying its thread number, which RecordAction stores,
 * together with its id, in static concurrent sets. Those sets are cleared before each test and
 * compared after the run. A third test runs ThreadFileTest.main and checks the log file it writes
 * for each task.
 */
package com.dortevan.suitegtm.commons.webnavigation.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevan.suitegtm.commons.webnavigation.AbstractWebNavigationSolution;
import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.context.AbstractWebNavigationContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ThreadRunTest {

    static class Context extends AbstractWebNavigationContext {
    }

    /**
     * Concurrent sets because actions add to them from worker threads at the same time.
     */
    static final Set<String> done = ConcurrentHashMap.newKeySet();
    static final Set<Integer> threadNumbers = ConcurrentHashMap.newKeySet();

    static class RecordAction extends AbstractWebAction<Context> {
        private final String id;

        RecordAction(String id) {
            this.id = id;
        }

        @Override
        protected int doAction(Context context) {
            threadNumbers.add(context.getThreadNumber());
            try {
                // The pause keeps each request busy long enough that both threads get work when
                // two are run.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // Restores the interrupt flag rather than losing it.
                Thread.currentThread().interrupt();
            }
            done.add(id);
            return ACTION_SUCCESS;
        }
    }

    static class FailAction extends AbstractWebAction<Context> {
        @Override
        protected int doAction(Context context) {
            // Thrown by the first request to check that one failing request does not stop the
            // others.
            throw new IllegalStateException("falha na primeira requisicao");
        }
    }

    static class Request extends AbstractWebActionThread<Context> {
        Request(AbstractWebAction<Context> action, Context context) {
            super(action, context);
        }

        @Override
        public void beforeNavigation(Context originalContext, Context threadContext) {
        }

        @Override
        public void afterNavigation(Context originalContext, Context threadContext) {
        }
    }

    static class Solution extends AbstractWebNavigationSolution<Context> {
        private final boolean firstFails;

        Solution(boolean firstFails) {
            super("teste", "1", new Context());
            this.firstFails = firstFails;
        }

        @Override
        protected void beforeNavigation(Context context) {
        }

        @Override
        protected void doNavigation(Context context) {
            try {
                for (int i = 0; i < 6; i++) {
                    AbstractWebAction<Context> action = firstFails && i == 0 ? new FailAction() : new RecordAction("req" + i);
                    // With firstFails, request 0 is the failing one and req1 to req5 record;
                    // otherwise req0 to req5 all record.
                    putRequestIntoQueue(new Request(action, context), false);
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void afterNavigation(Context context) {
        }
    }

    @BeforeEach
    void clear() {
        done.clear();
        threadNumbers.clear();
    }

    @Test
    void runThreadsDrainsTheQueueWithTwoThreads() throws Exception {
        Solution solution = new Solution(false);
        solution.runThreads(2, false, false);

        assertTrue(solution.getRequests().isEmpty());
        assertEquals(6, done.size());
        // Thread numbers start at 0, so two threads give 0 and 1.
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1)), threadNumbers);
    }

    @Test
    void runThreadsWithOneThreadGoesOnAfterARequestThrows() {
        Solution solution = new Solution(true);
        // The preemptive timeout turns a hang after the exception into a failure within 30
        // seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> solution.runThreads(1, false, false));

        assertTrue(solution.getRequests().isEmpty());
        // req0 is absent because that request threw.
        assertEquals(new HashSet<String>(Arrays.asList("req1", "req2", "req3", "req4", "req5")), done);
    }

    @Test
    void threadFileTestWritesOneLogFilePerThread() throws Exception {
        ThreadFileTest.main(new String[0]);
        for (int n = 1; n <= 5; n++) {
            File log = new File("logs", "task-" + n + ".log");
            // Waits up to 50 times 100 ms for each log to exist and be non-empty, since writing
            // may still be going on after main returns.
            for (int wait = 0; wait < 50 && (!log.exists() || log.length() == 0); wait++) {
                Thread.sleep(100);
            }
            List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
            assertEquals(1, lines.size(), log.getName());
            // Each log holds a single line naming thread 0.
            assertTrue(lines.get(0).contains("TestThread 0"));
        }
    }
}
