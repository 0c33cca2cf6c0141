/*
 * Robolectric tests of the BLE layer against shadowed Android Bluetooth classes and a simulated
 * lock. The first test drives the phone-side GATT server through its shadow: it acknowledges
 * service registrations one by one, then delivers a write and a read to the activity
 * characteristic. The second connects a client-role peripheral to the simulated lock and sends raw
 * SMP frames through the MCUboot transport from a worker thread. It checks a success reply, an
 * error reply, and the failure when the characteristic is absent.
 */
package com.aldatia.onceble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.content.Context
import com.aldatia.onceble.core.central.OBPeripheralDelegate
import com.aldatia.onceble.core.dfu.mcuboot.MCUBootSMPUUIDCharacteristic
import com.aldatia.onceble.core.dfu.mcuboot.MCUBootSMPUUIDService
import com.aldatia.onceble.core.dfu.mcuboot.MCUBootTransport
import com.aldatia.onceble.core.gatt.OBGatt
import com.aldatia.onceble.core.gatt.OBGattRole
import com.aldatia.onceble.core.gatt.OBService
import com.aldatia.onceble.core.peripheral.ConnectionState
import com.aldatia.onceble.core.peripheral.OBPeripheral
import com.aldatia.onceble.core.peripheral.gattClient.OBCharacteristic
import com.aldatia.onceble.core.test.MobileGatt
import com.aldatia.onceble.core.test.MobileUUIDs
import com.brimemex.lock.sim.PhoneHost.app
import com.brimemex.lock.sim.PhoneHost.waitUntil
import com.brimemex.lock.sim.SimulatedLock
import io.runtime.mcumgr.exception.McuMgrErrorException
import io.runtime.mcumgr.exception.McuMgrException
import io.runtime.mcumgr.response.McuMgrResponse
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnceBLETest {
    /**
     * Looked up from the application each time it is read.
     */
    private val bluetooth get() = app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    @Test
    fun theServerRoleHostsItsServicesAndAnswersWritesAndReads() {
        val gatt = MobileGatt(app)
        // The server is a private field declared on OBGatt. It is read by reflection so that its
        // shadow can feed callbacks the way the stack would.
        val server = OBGatt::class.java.getDeclaredField("server").apply { isAccessible = true }.get(gatt) as BluetoothGattServer
        val stack = shadowOf(server)
        // The stack takes one service at a time and answers each before the next comes
        for (added in 1..5) {
            // Before each acknowledgement, the number of registered services equals the pass
            // number, from 1 on the first pass to all 5 on the last.
            assertEquals(added, server.services.size)
            stack.gattServerCallback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, server.services.last())
        }
        // The registered UUIDs must equal the keys of the GATT object's own service map.
        assertEquals(gatt.services.keys, server.services.map { it.uuid }.toSet())

        val device = bluetooth.adapter.getRemoteDevice("11:22:33:44:55:66")
        val characteristic = server.getService(MobileUUIDs.SERVICE_ACTIVITY.uuid)
            .getCharacteristic(MobileUUIDs.CHARACTERISTIC_CURRENT_ACTIVITY.uuid)
        val flow = gatt.services.getValue(MobileUUIDs.SERVICE_ACTIVITY.uuid).characteristics
            .getValue(MobileUUIDs.CHARACTERISTIC_CURRENT_ACTIVITY.uuid).value
        // An Unconfined coroutine runs at once up to its first suspension, so the collector is
        // already waiting when the write arrives.
        val written = CoroutineScope(Dispatchers.Unconfined).async { flow.first() }
        // The arguments are request id 1, not prepared, response needed, offset 0 and the single
        // byte 3. The shadow returns true when it has delivered the request.
        assertTrue(stack.notifyOnCharacteristicWriteRequest(device, 1, characteristic, false, true, 0, byteArrayOf(3)))
        // The timeout makes a write that never reaches the flow fail the test instead of hanging
        // it.
        assertArrayEquals(byteArrayOf(3), runBlocking { withTimeout(1000) { written.await() } })
        // Because a response was asked for, the server answers with the written bytes.
        assertArrayEquals(byteArrayOf(3), stack.responses.single())

        // Cleared so that single() below sees only the reply to the read.
        stack.clearResponses()
        stack.gattServerCallback.onCharacteristicReadRequest(device, 2, 0, characteristic)
        // The read at offset 0 returns the value left by the earlier write.
        assertArrayEquals(byteArrayOf(3), stack.responses.single())
    }

    @Test
    fun mcuBootTransportGetsTheLocksReplyOrItsError() {
        shadowOf(bluetooth.adapter).setEnabled(true)
        val lock = SimulatedLock(app)
        val peripheral = OBPeripheral<OBGatt>(lock.device, app, object : OBPeripheralDelegate {
            override fun peripheralDisconnected(obPeripheral: OBPeripheral<out OBGatt>) {}
            override fun peripheralConnected(obPeripheral: OBPeripheral<out OBGatt>) {}
            override fun peripheralDidTimeOut(obPeripheral: OBPeripheral<out OBGatt>) {}
        })
        // The client role declares the SMP service and characteristic for discovery to match
        // against the lock.
        peripheral.obGatt = OBGatt(OBGattRole.client).apply {
            addServices(OBService(MCUBootSMPUUIDService, arrayOf(OBCharacteristic(MCUBootSMPUUIDCharacteristic))))
        }
        var state: ConnectionState? = null
        // Only the latest reported state is kept, and the transport is built only after discovery
        // has completed.
        peripheral.connect { state = it }
        waitUntil { state == ConnectionState.completedGattDiscovery }
        var transport = MCUBootTransport(peripheral)

        // SMP write request: op 2, flags, payload length 1, group, sequence, command, then an empty CBOR map
        fun send(group: Int, command: Int): Result<McuMgrResponse> {
            // The group is split high byte first, so group 64 becomes 0 then 64. Byte 3 is 1
            // because the payload is the single map byte.
            val frame = byteArrayOf(2, 0, 0, 1, (group shr 8).toByte(), group.toByte(), 0, command.toByte(), 0xA0.toByte())
            var result: Result<McuMgrResponse>? = null
            // The blocking send waits for the reply, so it is called off the main looper
            thread { result = runCatching { transport.send(frame, McuMgrResponse::class.java) } }
            waitUntil { result != null }
            return result!!
        }
        // Group 0, command 5 gets return code 0 and counts one reset on the simulated lock.
        val reset = send(0, 5).getOrThrow()
        assertEquals(0, reset.returnCode)
        assertEquals(1, lock.resets)
        val error = send(64, 0).exceptionOrNull()
        // McuMgrErrorException means the lock answered group 64 with an error code.
        assertTrue(error.toString(), error is McuMgrErrorException)

        // A peripheral without the SMP characteristic: the send fails instead of waiting for ever
        peripheral.obGatt = OBGatt(OBGattRole.client)
        // A new transport is built over the same peripheral, which now has an empty client GATT.
        transport = MCUBootTransport(peripheral)
        val missing = send(0, 5).exceptionOrNull()
        // A plain McuMgrException, not the error-reply subclass, shows that the failure came from
        // the missing characteristic and not from the lock.
        assertTrue(missing.toString(), missing is McuMgrException && missing !is McuMgrErrorException)
    }
}
