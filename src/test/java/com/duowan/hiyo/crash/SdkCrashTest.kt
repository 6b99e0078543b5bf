/*
 * Tests drive SdkCrash.initCrash under Robolectric: each one lets threads die of chosen
 * exceptions, then checks what reached ShadowLog under the PartyCrash, HiidoStatis and Feedback
 * tags and what is left in the two crash tables. The tables come from one shared box per bean
 * class and are saved to files, so setUp empties both before each test. initCrash also queues a
 * latch countdown behind the module's delayed startup pass. tearDown waits on that latch before
 * putting back the default handler, so no test's pass runs into the next test.
 */
package com.duowan.hiyo.crash

import android.os.SystemClock
import android.util.Log
import com.yy.appbase.data.CrashRecordDbBean
import com.yy.appbase.data.CrashReportRecordDbBean
import com.yy.appbase.data.DBBean
import com.yy.appbase.service.IDBService
import com.yy.appbase.service.ServiceManagerProxy
import com.yy.base.env.RuntimeContext
import com.yy.base.taskexecutor.YYTaskExecutor
import com.yy.yylite.commonbase.hiido.HiidoUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SdkCrashTest {
    /**
     * Read when JUnit builds the instance for a test, before initCrash installs its handler, so
     * tearDown can restore it.
     */
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val startupPass = CountDownLatch(1)
    /**
     * Getters, so each use asks the service again; the stub hands back the same box each time.
     */
    private val metrics get() = box(CrashReportRecordDbBean::class.java)
    private val records get() = box(CrashRecordDbBean::class.java)

    private fun <T : DBBean> box(bean: Class<T>) =
        ServiceManagerProxy.getInstance().getService(IDBService::class.java).boxForGlobal(bean)

    @Before
    fun setUp() {
        RuntimeContext.sApplicationContext = RuntimeEnvironment.getApplication()
        RuntimeContext.sCurWin = "HomeWindow"
        RuntimeContext.sMainActivityStartTime = SystemClock.uptimeMillis()
        // Each row's index goes into the list, so every row is deleted. Record rows that share an
        // md5 just repeat that index.
        metrics.deleteByIndexs(metrics.allFromMem.map { it.index })
        records.deleteByIndexs(records.allFromMem.map { it.index })
    }

    @After
    fun tearDown() {
        // No later test may see this test's startup pass.
        startupPass.await(10, TimeUnit.SECONDS)
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
    }

    private fun initCrash() {
        SdkCrash.initCrash()
        // The executor runs its tasks in turn, so this one ends after the startup pass of init.
        YYTaskExecutor.execute(Runnable { startupPass.countDown() }, 5000)
    }

    /**
     * join returns only after the dying thread has run the uncaught-exception handler, so the
     * handler's logs and table writes are done before the asserts.
     */
    private fun dieOf(error: () -> Throwable) {
        Thread { throw error() }.apply { start() }.join()
    }

    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun initCrashPassesEveryCrashOnToThePreviousHandler() {
        val passedOn = mutableListOf<Throwable>()
        // Installed before initCrash, so this recorder is the handler that SdkCrash finds and
        // passes crashes on to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn += e }
        initCrash()
        val reported = IllegalStateException("reported")
        val withoutMessage = IllegalStateException()
        dieOf { reported }
        dieOf { withoutMessage }

        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashHandler)
        assertEquals(listOf(reported, withoutMessage), passedOn)
        // The crash without a message is reported too, with an empty message.
        assertTrue(logged("HiidoStatis")[1].contains(Regex("crashMsg=[,}]")))
        assertEquals(2, logged("Feedback").size)
    }

    @Test
    fun crashIsLoggedWithItsIdMessageAndEveryFrame() {
        initCrash()
        val error = IllegalStateException("boom")
        val before = System.currentTimeMillis()
        dieOf { error }
        val after = System.currentTimeMillis()

        val lines = ShadowLog.getLogsForTag("PartyCrash").filter { it.type == Log.ERROR }.map { it.msg }
        // What remains is the id: the hdid followed by the crash time in milliseconds, which must
        // lie between before and after.
        val crashId = lines[0].removePrefix("crash happen crashId =").removeSuffix(", crash msg =boom")
        assertTrue(crashId.startsWith(HiidoUtils.getHdid()))
        assertTrue(crashId.removePrefix(HiidoUtils.getHdid()).toLong() in before..after)
        // Each line goes to MLog and to logcat.
        val expected = listOf(lines[0], "printCrashStack", "boom") + error.stackTrace.map { "$it" }
        // flatMap doubles each expected line to match the consecutive pairs. take checks only that
        // prefix, so any later lines are ignored.
        assertEquals(expected.flatMap { listOf(it, it) }, lines.take(2 * expected.size))
    }

    @Test
    fun crashMetricIsReportedAndItsRowDeleted() {
        // With the start set 1500 ms back, the event must carry timing=1500. That holds because
        // Robolectric's SystemClock does not advance by itself.
        RuntimeContext.sMainActivityStartTime = SystemClock.uptimeMillis() - 1500
        initCrash()
        dieOf { IllegalStateException("boom") }

        val crashId = records.allFromMem.single().crashId
        val event = logged("HiidoStatis").single()
        assertTrue(event, event.startsWith("report event=sdkCrash timing=1500 code=0 "))
        listOf("crashId=$crashId", "crashMsg=boom", "curWin=HomeWindow").forEach {
            assertTrue(event, event.contains(it))
        }
        // The metric row goes only after the HiidoStatis stub calls back, so the table ends empty.
        assertTrue(logged("PartyCrash").contains("cleanCrashInfo id:$crashId"))
        assertTrue(metrics.allFromMem.isEmpty())
    }

    @Test
    fun feedbackIsSentOncePerStackWhateverTheMessage() {
        initCrash()
        // Both exceptions are built on this one line and share a stack. The one below is built on
        // another line, so two md5s are expected. The list equality means each stored row got
        // exactly one feedback.
        listOf("first", "second").forEach { message -> dieOf { IllegalStateException(message) } }
        dieOf { IllegalStateException("first") }

        val stored = records.allFromMem
        assertEquals(2, stored.map { it.crashMd5 }.distinct().size)
        assertTrue(stored.all { it.isReportSuccess })
        assertEquals(stored.map { "feedback type=11 silent=true content=crash ${it.crashId}" },
            logged("Feedback"))
    }

    @Test
    fun storedUnreportedRecordsOfTheStackGetOneMoreBesideThem() {
        initCrash()
        val crash = { dieOf { IllegalStateException("same stack") } }
        crash()
        // allFromMem copies the list but not the rows, so this edits the stored row. addItem then
        // saves it in place, since the box matches rows by identity.
        val earlier = records.allFromMem.single().apply {
            crashId = "earlier"
            isReportSuccess = false
        }
        records.addItem(earlier)
        // This row keeps isReportSuccess at its default, false.
        records.addItem(CrashRecordDbBean().apply {
            crashId = "older"
            crashMd5 = earlier.crashMd5
        })
        crash()

        // Exactly one row must be appended after the two unreported ones. earlier is still the
        // box's own object, so assertFalse reads its current state.
        val added = records.allFromMem.drop(2).single()
        assertEquals(earlier.crashMd5, added.crashMd5)
        assertFalse(earlier.isReportSuccess)
        assertTrue(added.isReportSuccess)
    }

    @Test
    fun startupPassResendsWhatAnEarlierRunLeft() {
        metrics.addItem(CrashReportRecordDbBean().apply {
            crashId = "earlier"
            crashMd5 = "md5"
            crashMsg = "boom"
            curWin = "GameWindow"
        })
        records.addItem(CrashRecordDbBean().apply {
            crashId = "earlier"
            crashMd5 = "md5"
        })
        initCrash()
        // Checked right after init, before the 5 s startup pass has run.
        assertTrue(logged("HiidoStatis").isEmpty())
        // The executor runs tasks one by one, so the latch opens only after the pass has finished.
        startupPass.await(10, TimeUnit.SECONDS)

        assertTrue(logged("HiidoStatis").single().contains("crashId=earlier"))
        assertEquals(listOf("feedback type=11 silent=true content=crash earlier"), logged("Feedback"))
        assertTrue(metrics.allFromMem.isEmpty())
        assertTrue(records.allFromMem.single().isReportSuccess)
    }
}
