/*
 * Exercises the ZFileWorkerManager object by handing it workers through startFileWorker and
 * reading back what it did to them. Most tests use Fake, which only counts starts and records
 * cleanup, to check slot limits, queuing, restarts, cancellation, stopFileManager, the idle timer
 * and the network callback. One test runs real FileDownloadWorker instances against the
 * replacement server through HomeActivity and then checks how the foreground service starts and
 * stops. The manager is a single object shared by every test, so reset clears its private maps,
 * lock, timer, the service's started flag and the cached connectivity manager by reflection before
 * each one.
 */
package com.zalrebex.project.core.FileWorker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import com.zalrebex.project.Engine
import com.zalrebex.project.ReplacementServerRule
import com.zalrebex.project.core.managers.SystemServiceManager
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.screens.HomeActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class ZFileWorkerManagerTest {
    /**
     * Serves byte arrays under paths and lets a test wait on a condition; the avatar download and
     * the idle-timer test depend on it.
     */
    @get:Rule val server = ReplacementServerRule()

    /**
     * A getter, so each use reads the application Robolectric built for the running test rather
     * than one captured earlier.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The same object in every test, so state left by one test is visible to the next unless reset
     * clears it.
     */
    private val manager = ZFileWorkerManager

    /** A worker that only counts what the manager asks of it. */
    private class Fake(item: String, option: FileWorkerOption = FileWorkerOption()) : FileWorker(FileWorkerUser(item), option) {
        var starts = 0
        var partsRemoved = false
        override fun prepare() { isPrepared = true }
        override fun start() { starts++ }
        override fun onCancel() {}
        override fun makePartsToReadyForDownload() {}
        override fun makePartToReadyForDownload(part: Int) {}
        override fun removeAllParts() { partsRemoved = true }
    }

    /**
     * Reaches private fields of the manager and of SystemServiceManager, which the tests must read
     * or overwrite directly.
     */
    private fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }

    @Before
    fun reset() {
        // Both maps are private and keyed by worker id; leaving them filled would make an id from
        // an earlier test count as running or queued.
        for (name in listOf("workers", "pendingWorkers")) (field(ZFileWorkerManager::class.java, name).get(manager) as MutableMap<*, *>).clear()
        manager.lockAllTransfers = false
        // invalidateTimer is private, so it is called by reflection to keep timer state from an
        // earlier test from carrying over.
        ZFileWorkerManager::class.java.getDeclaredMethod("invalidateTimer").apply { isAccessible = true }.invoke(manager)
        // Later assertions expect this flag to go false when the idle timer stops the service, so
        // it must start false.
        FileDownloadUploadService.isStarted.set(false)
        // Without this the cached connectivity manager would belong to an earlier test's
        // application, and the network test would fire callbacks on the wrong shadow.
        field(SystemServiceManager::class.java, "sConnectivityManager").set(SystemServiceManager, null)
    }

    @Test
    fun homeScreenDownloadsMyAvatarInParts() {
        // Storing the number under NUMBER_KEY makes it the user's own number, so HomeActivity
        // loads this profile as myProfile.
        val number = "37491000001"
        ZangiConfigurationService.getInstance().putString(AppUserManager.NUMBER_KEY, number, true)
        // Seeded so the bytes repeat; the length 2 * PART_SIZE + 100 needs two full parts plus one
        // 100-byte part, which is why three served ranges are expected below.
        val avatar = Random(7).nextBytes(2 * FileDownloadWorker.PART_SIZE.toInt() + 100)
        server.put("/files/avatars/$number", avatar)
        // The profile's img points at the avatar path put on the server just above.
        server.put("/profiles/$number", """{"key":"$number","firstName":"Ann","img":"avatars/$number","state":1}""".toByteArray())
        var picture: Intent? = null
        // Keeps the last profile-picture broadcast; its non-null value is the signal the test
        // waits for.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { picture = intent }
        }, IntentFilter("com.zalrebex.project.PROFILE_PICTURE_INTENT"), Context.RECEIVER_NOT_EXPORTED)
        // Pictures the server doesn't have: their refused workers must free every slot.
        for (n in 1..FileWorkerOption.maxWorkersCount) {
            // One missing file per slot: the avatar download can only start if every refused
            // worker releases its slot.
            manager.startFileWorker(FileDownloadWorker(FileWorkerUser("missing$n"), FileWorkerOption(), "avatars/missing$n", File(app.filesDir, "missing$n"), {}))
        }

        // setup runs the full create-to-resume sequence, which the test expects to fetch the
        // profile and queue the avatar download.
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        server.await { picture != null }

        val profiles = Engine.getInstance().getZangiProfileService()
        assertEquals("avatars/$number", profiles.myProfile.img)
        assertEquals(number, picture!!.getStringExtra("com.zalrebex.project.PROFILE_PICTURE_USER_NUMBER"))
        val uri = picture!!.getParcelableExtra("com.zalrebex.project.PROFILE_PICTURE_URI", Uri::class.java)!!
        assertEquals(profiles.getProfileAvatarDir(number), uri.path)
        assertArrayEquals(avatar, File(uri.path!!).readBytes())
        // Three ranged requests, one per part of the 2 * PART_SIZE + 100 bytes.
        assertEquals(3, server.server.files.rangesServed.size)
        // Awaited rather than asserted, because the ".parts" file may be removed after the
        // broadcast has already arrived.
        server.await { !File(uri.path + ".parts").exists() }

        // Takes the intent the manager used to start the service, so the service can be built from
        // that exact intent.
        val start = shadowOf(app).nextStartedService
        assertEquals(FileDownloadUploadService::class.java.name, start.component!!.className)
        val service = Robolectric.buildService(FileDownloadUploadService::class.java, start).create().get()
        // The service is expected to post its foreground notification on the fixed file-worker
        // channel.
        assertEquals("File_Worker_Channel_1990", shadowOf(service).lastForegroundNotification.channelId)
        // With no transfer left, one timer tick is expected to stop the service and clear
        // isStarted.
        manager.onTimerFired()
        assertFalse(FileDownloadUploadService.isStarted.get())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun pendingWorkersStartWhenASlotFreesOrTheLockLifts() {
        // Exactly maxWorkersCount workers fill every slot, so the next request has to wait.
        val running = (1..FileWorkerOption.maxWorkersCount).map { Fake("item$it") }
        running.forEach { manager.startFileWorker(it) }
        assertTrue(running.all { it.starts == 1 && it.isPrepared })
        val waiting = Fake("waiting")
        manager.startFileWorker(waiting)
        assertEquals(0, waiting.starts)

        // Reuses the id of a running worker: the manager keeps the original, starts it a second
        // time, and never starts the new object.
        val again = Fake("item1")
        manager.startFileWorker(again)
        assertSame(running[0], manager.getWorker("item1"))
        assertEquals(2, running[0].starts)
        assertEquals(0, again.starts)

        // Completion drops the worker, removes its parts, and hands the freed slot to the waiting
        // worker.
        manager.fileWorkerCompleted("item1")
        assertNull(manager.getWorker("item1"))
        assertTrue(running[0].partsRemoved)
        assertEquals(1, waiting.starts)

        // Slots are full again, so next is queued until removeFileWorker fails item2 and frees a
        // slot.
        val next = Fake("next")
        manager.startFileWorker(next)
        manager.removeFileWorker("item2")
        assertEquals(FileWorkerState.faild, running[1].state)
        assertEquals(1, next.starts)

        // While the lock is on, the slot freed by item3 stays unused; setting the lock back to
        // false is what starts the queued worker.
        manager.lockAllTransfers = true
        manager.fileWorkerCompleted("item3")
        val locked = Fake("locked")
        manager.startFileWorker(locked)
        assertEquals(0, locked.starts)
        manager.lockAllTransfers = false
        assertEquals(1, locked.starts)
    }

    @Test
    fun prepareOnlyAndSaveOnlyRequestsWaitWithoutTheServiceUntilARealRequest() {
        // Neither option may start the foreground service, but both workers still get prepared.
        val prepareOnly = Fake("prepare", FileWorkerOption(onlyForPrepare = true))
        val saveOnly = Fake("save", FileWorkerOption(onlySave = true))
        manager.startFileWorker(prepareOnly)
        manager.startFileWorker(saveOnly)
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(prepareOnly.isPrepared && saveOnly.isPrepared)

        // A normal worker finishing frees a slot, yet neither special request starts from the
        // queue.
        manager.startFileWorker(Fake("other"))
        manager.fileWorkerCompleted("other")
        assertEquals(0, prepareOnly.starts + saveOnly.starts)

        // A normal request under the existing id "prepare" starts the service and the already
        // prepared worker, not this new Fake; the save-only worker stays untouched.
        manager.startFileWorker(Fake("prepare"))
        assertNotNull(shadowOf(app).nextStartedService)
        assertEquals(1, prepareOnly.starts)
        assertEquals(0, saveOnly.starts)
    }

    @Test
    fun cancelTransferCancelsOrFailsAndStopFileManagerFailsEveryWorker() {
        val running = Fake("running")
        manager.startFileWorker(running)
        // The lock keeps the two workers added after this point in the queue.
        manager.lockAllTransfers = true
        val download = FileDownloadWorker(FileWorkerUser("download"), FileWorkerOption(), "none", File(app.filesDir, "none"), {})
        val pending = Fake("pending")
        manager.startFileWorker(download)
        manager.startFileWorker(pending)

        // transferCancel moves the worker to the cancel state and removes it from the manager.
        manager.cancelTransfer("download", MessageTransferStatus.transferCancel)
        assertEquals(FileWorkerState.cancel, download.state)
        assertNull(manager.getWorker("download"))
        // transferFaildByEncryption records the encrypt error on a queued worker.
        manager.cancelTransfer("pending", MessageTransferStatus.transferFaildByEncryption)
        assertEquals(FileWorkerError.encrypt, pending.error)

        // stopFileManager fails both the running and the queued worker with the close error, but
        // they stay registered under their ids.
        manager.stopFileManager()
        for (worker in listOf(running, pending)) {
            assertEquals(FileWorkerState.faild, worker.state)
            assertEquals(FileWorkerError.close, worker.error)
            assertSame(worker, manager.getWorker(worker.user.id))
        }
    }

    @Test
    fun idleTimerStopsTheServiceAndFailsStalePreparedTransfers() {
        // Creating the service directly sets isStarted, which the first timer tick is expected to
        // leave alone while activity is recent.
        val service = Robolectric.buildService(FileDownloadUploadService::class.java).create().get()
        val stale = Fake("stale")
        val prepareOnly = Fake("prepare", FileWorkerOption(onlyForPrepare = true))
        manager.startFileWorker(stale)
        manager.startFileWorker(prepareOnly)
        manager.onTimerFired()
        assertTrue(FileDownloadUploadService.isStarted.get())

        // A zero activityTime makes the last activity look long past, so the next tick treats the
        // manager as idle.
        field(ZFileWorkerManager::class.java, "activityTime").setLong(manager, 0)
        manager.onTimerFired()
        assertTrue(shadowOf(service).isStoppedBySelf)
        // The stale worker is failed off the calling thread, so the test waits for the state
        // change; the prepare-only worker keeps state none.
        server.await { stale.state == FileWorkerState.faild }
        assertEquals(FileWorkerError.close, stale.error)
        assertEquals(FileWorkerState.none, prepareOnly.state)
    }

    @Test
    fun networkComingBackStartsTheWorkersAgain() {
        val worker = Fake("worker")
        manager.startFileWorker(worker)
        // Fires onAvailable on every registered callback, which is expected to start the running
        // worker a second time.
        shadowOf(SystemServiceManager.connectivityManager).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        assertEquals(2, worker.starts)
    }
}
