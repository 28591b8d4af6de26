/*
 * Checks the rules the messager's task queue keeps: one command on the wire at a time in call
 * order, a three-second limit per task, replies put together from several notifications, refusals
 * before any write, and failed connections that leave no link. Each test starts with SCAN-PAD
 * connected and reads the commands sent from the first byte of each frame.
 */
package com.mivitor.scanner.ble

import com.mivitor.scanner.standin.ScannerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class MessagerRulesTest : ConnectedScannerTest() {
    private fun commands() = scanner.frames.map { it[0].toInt() }

    @Test
    fun tasksRunOneAtATimeInOrder() {
        val order = mutableListOf<String>()
        messager.getVersion { order.add("version") }
        messager.getBatteryInfo { order.add("battery") }
        messager.getInventoryNum { order.add("inventory") }
        // Authorization, then only the first command: the others wait.
        assertEquals(listOf(1, 3), commands())
        TestHost.idle(1000)
        assertEquals(listOf("version", "battery", "inventory"), order)
        // Battery adds no frame here, yet its completion still falls between version and
        // inventory.
        assertEquals(listOf(1, 3, 2), commands())
    }

    @Test
    fun aCommandWithNoReplyFailsAfterThreeSecondsAndTheNextRuns() {
        // silent leaves commands unanswered, so getVersion can only end by timing out.
        scanner.silent = true
        val started = System.nanoTime()
        val version = AtomicReference<Result<String>>()
        messager.getVersion { version.set(it) }
        // await returns only after battery completes, and battery cannot start until version has
        // failed.
        val battery = TestHost.await { messager.getBatteryInfo(it) }
        assertEquals("Write timed out", version.get().exceptionOrNull()?.message)
        // nanoTime measures wall time, so this confirms that at least 3 s really passed.
        assertTrue(System.nanoTime() - started >= 3_000_000_000)
        assertEquals(87, battery.getOrThrow())
    }

    @Test
    fun theSettingsReplyIsPutTogetherFromSeveralNotifications() {
        // With the scanner silent, the test feeds the reply in itself through
        // taskManager.receiveData.
        scanner.silent = true
        var result: Result<List<Map<String, String>>>? = null
        messager.getSettingInfo { result = it }
        // The frame for command 0x04 is cut at bytes 4 and 10, so it arrives as three
        // notifications.
        val reply = ScannerStandIn.frame(0x04, "volume=2;beep=0".toByteArray())
        messager.taskManager.receiveData(reply.copyOfRange(0, 4))
        messager.taskManager.receiveData(reply.copyOfRange(4, 10))
        // Ten bytes do not yet make the whole frame, so no result has been given.
        assertNull(result)
        // Bytes past the frame's length are dropped.
        messager.taskManager.receiveData(reply.copyOfRange(10, reply.size) + byteArrayOf(9, 9))
        assertEquals(
            listOf(mapOf("name" to "volume", "value" to "2"), mapOf("name" to "beep", "value" to "0")),
            result!!.getOrThrow()
        )
    }

    @Test
    fun anEncoderRefusalFailsTheCallWithoutWriting() {
        // The encoder refuses both calls, an unknown setting and an empty name, each with its own
        // message, so neither call reaches the scanner.
        val unknown = TestHost.await { messager.setSettingInfo("brightness=9", it) }
        assertEquals("Set setting failure", unknown.exceptionOrNull()?.message)
        val empty = TestHost.await { messager.setName("", it) }
        assertEquals("Send data failure", empty.exceptionOrNull()?.message)
        // Authorization and the settings read; no edit and no rename.
        assertEquals(listOf(1, 4), commands())
    }

    @Test
    fun aReplyThatCheckResultOkRefusesFailsTheCall() {
        // The 19-character name is sent, but the reply fails checkResultOk, so the call fails and
        // the device keeps the name SCAN-PAD.
        val result = TestHost.await { messager.setName("NAME-LONGER-THAN-16", it) }
        assertEquals("Send data failure", result.exceptionOrNull()?.message)
        assertEquals("SCAN-PAD", device.getName())
    }

    @Test
    fun aFailedSubscriptionOrAuthorizationTearsTheLinkDown() {
        // notifiable = false makes the subscription fail, and silent leaves the authorization
        // unanswered; both must end in "Connect failure" with no link left.
        val refusesNotify = ScannerStandIn("AA:00:00:00:00:02", "SCAN-2").apply { notifiable = false }
        val neverAnswers = ScannerStandIn("AA:00:00:00:00:03", "SCAN-3").apply { silent = true }
        for (other in listOf(refusesNotify, neverAnswers)) {
            val found = TestHost.find(other.advertise())
            val result = TestHost.await { found.connect(it) }
            assertEquals("Connect failure", result.exceptionOrNull()?.message)
            assertEquals(BleScannerConnectState.DISCONNECTED, found.connectState)
            assertFalse(BleListManager.manager.isConnected(found.device))
        }
        // Out of range: the GATT link never comes up.
        val gone = TestHost.find(ScannerStandIn("AA:00:00:00:00:04", "SCAN-4").advertise())
        shadowOf(gone.device.device).setGattConnectionInterceptor(null)
        assertTrue(TestHost.await { gone.connect(it) }.isFailure)
        assertEquals(BleScannerConnectState.DISCONNECTED, gone.connectState)
    }
}
