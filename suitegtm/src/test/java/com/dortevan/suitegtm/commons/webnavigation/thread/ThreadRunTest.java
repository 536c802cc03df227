package com.dortevan.suitegtm.commons.webnavigation.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevan.suitegtm.commons.webnavigation.AbstractWebNavigationSolution;
import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.context.AbstractWebNavigationContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

class ThreadRunTest {

    static class Context extends AbstractWebNavigationContext {
    }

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
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            done.add(id);
            return ACTION_SUCCESS;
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
        Solution() {
            super("teste", "1", new Context());
        }

        @Override
        protected void beforeNavigation(Context context) {
        }

        @Override
        protected void doNavigation(Context context) {
            try {
                for (int i = 0; i < 6; i++) {
                    putRequestIntoQueue(new Request(new RecordAction("req" + i), context), false);
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void afterNavigation(Context context) {
        }
    }

    @Test
    void runThreadsDrainsTheQueueWithTwoThreads() throws Exception {
        Solution solution = new Solution();
        solution.runThreads(2, false, false);

        assertTrue(solution.getRequests().isEmpty());
        assertEquals(6, done.size());
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1)), threadNumbers);
    }

    @Test
    void threadFileTestWritesOneLogFilePerThread() throws Exception {
        ThreadFileTest.main(new String[0]);
        for (int n = 1; n <= 5; n++) {
            File log = new File("logs", "task-" + n + ".log");
            for (int wait = 0; wait < 50 && (!log.exists() || log.length() == 0); wait++) {
                Thread.sleep(100);
            }
            List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
            assertEquals(1, lines.size(), log.getName());
            assertTrue(lines.get(0).contains("TestThread 0"));
        }
    }
}
