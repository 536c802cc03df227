/*
 * Timer task that shows a countdown in one DialogThreads slot, formatting the remaining
 * milliseconds into the message pattern on each run and lowering the counter by 1000.
 */
package com.dortevan.suitegtm.commons.webnavigation.thread;

import com.dortevan.suitegtm.commons.webnavigation.DialogThreads;
import com.dortevan.suitegtm.legacy.commons.utils.TrSwStringUtils;

import java.util.TimerTask;

public class WebNavigationCounterClockThread extends TimerTask {

    private int threadNumber = 0;
    private long counter = 0;
    private String message;

    public WebNavigationCounterClockThread(final int threadNumber, final long counter, final String message) {
        this.threadNumber = threadNumber;
        this.counter = counter;
        this.message = message;
    }

    public long getCounter() {
        return counter;
    }

    @Override
    public void run() {
        // Example: counter 2500 shows 2500, 1500 and 500, then reaches -500 and later runs do
        // nothing; the owner's polling loop stops once getCounter is no longer positive.
        if (counter < 0)
            return;
        final String msg = String.format(this.message, TrSwStringUtils.formataTempo(counter, true));
        DialogThreads.setMessage(threadNumber, msg);
        counter -= 1000;
    }
}
