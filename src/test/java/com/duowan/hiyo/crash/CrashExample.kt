package com.duowan.hiyo.crash

import android.os.SystemClock
import com.yy.base.env.RuntimeContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * The module as a host app starts it, with Robolectric as the Android host:
 * `mvn test -Dtest=CrashExample` (left out of the plain test run).
 */
@RunWith(RobolectricTestRunner::class)
class CrashExample {
    @Test
    fun run() {
        RuntimeContext.sApplicationContext = RuntimeEnvironment.getApplication()
        RuntimeContext.sCurWin = "HomeWindow"
        RuntimeContext.sMainActivityStartTime = SystemClock.uptimeMillis()
        ShadowLog.stream = System.out
        SdkCrash.initCrash()

        Thread { throw IllegalStateException("player state lost") }.apply { start() }.join()
        Thread { listOf("only")[1] }.apply { start() }.join()
        // The startup pass runs 5 s after init.
        Thread.sleep(6000)
    }
}
