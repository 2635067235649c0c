/*
 * Stand-in for Google Analytics v2's ExceptionReporter: describes an uncaught exception with the
 * tracker's parser, logs it as a hit and hands the exception on to the previous handler.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker mTracker;
    private final Thread.UncaughtExceptionHandler mOriginalHandler;

    /**
     * The service manager is ignored in this stub, whereas the library's reporter calls its
     * dispatch() after sending the exception hit.
     */
    public ExceptionReporter(Tracker tracker, GAServiceManager serviceManager,
                             Thread.UncaughtExceptionHandler originalHandler) {
        mTracker = tracker;
        mOriginalHandler = originalHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        ExceptionParser parser = mTracker.getExceptionParser();
        Map<String, String> params = new HashMap<String, String>();
        params.put("exDescription", parser != null
                ? parser.getDescription(thread.getName(), throwable) : throwable.toString());
        mTracker.send("exception", params);
        if (mOriginalHandler != null) {
            mOriginalHandler.uncaughtException(thread, throwable);
        }
    }
}
