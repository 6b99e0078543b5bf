/*
 * Intercepts uncaught throwables, offers each to the reporter if it accepts it, then always passes
 * it on to the handler installed before this one.
 */
package com.duowan.hiyo.crash

class CrashHandler : Thread.UncaughtExceptionHandler {
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null
    private val reporter by lazy {
        PartyCrashReporter()
    }

    init {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        reporter.init()
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        if (reporter.shouldHandle(e)) {
            reporter.handle(e)
        }
        defaultHandler?.uncaughtException(t, e)
    }
}
