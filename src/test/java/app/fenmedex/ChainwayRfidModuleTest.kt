/*
 * Checks ChainwayRfidModule's bridge methods against the stub readers through ReactHost, by what
 * each promise settles with and which events JS receives. The readers are process-wide singletons
 * shared with the module, so idleReaders resets them before each test, and each test builds
 * readiness with init and connect in the order the module needs.
 */
package app.fenmedex

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.rscja.deviceapi.RFIDWithUHFBLE
import com.rscja.deviceapi.RFIDWithUHFUART
import com.rscja.deviceapi.Tag
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private const val READER = "00:11:22:33:44:55"
private const val PHONE = "66:77:88:99:AA:BB"

@RunWith(RobolectricTestRunner::class)
class ChainwayRfidModuleTest {
  private val host = ReactHost()
  private val ble = RFIDWithUHFBLE.getInstance()
  private val uart = RFIDWithUHFUART.getInstance()

  private fun events(name: String) = host.events.filter { it.first == name }.map { it.second }

  /**
   * Expected rssi values are Doubles, so an advertised -48 must reach the event as -48.0 for the
   * maps to compare equal.
   */
  private fun device(name: String, address: String, rssi: Double) =
    JavaOnlyMap.of("name", name, "address", address, "rssi", rssi)

  @Before
  fun idleReaders() {
    // The singletons keep state between tests; disconnect and free clear readiness and any running
    // inventory, and the fields are emptied.
    ble.disconnect(); uart.free(); ble.field.clear(); uart.field.clear()
  }

  @Test
  fun packageGivesTheModule() {
    assertEquals(listOf("ChainwayRfid"), host.modules.map { it.name })
  }

  @Test
  fun initResolvesTheReadersResult() {
    assertEquals(true, host.call { init("ble", it) })
    assertEquals(true, host.call { init("uart", it) })
    assertEquals(true, host.call { isConnected(it) })
  }

  @Test
  fun discoveryReportsAdvertisementsUntilStopped() {
    assertEquals(Rejected("NOT_INITED"), host.call { scanDevices(it) })
    host.call { init("ble", it) }
    assertEquals(true, host.call { scanDevices(it) })
    host.advertise("Reader", READER, -48)
    host.advertise("Phone", PHONE, -71)
    assertEquals(true, host.call { stopScan(it) })
    // Sent after stopScan, so no LE scan callback sees it and it is absent from the events.
    host.advertise("Late", "12:34:56:78:9A:BC", -60)
    assertEquals(listOf(device("Reader", READER, -48.0), device("Phone", PHONE, -71.0)), events("onBtDeviceFound"))
  }

  @Test
  fun bondedDevicesListsPairedDevices() {
    shadowOf(host.adapter).setBondedDevices(setOf(host.device("Reader", READER), host.device("Phone", PHONE)))
    val bonded = host.call { listBondedDevices(it) } as JavaOnlyArray
    // Bonded devices carry rssi 0.0; sets are compared since the order of the bonded set is not
    // fixed.
    assertEquals(setOf(device("Reader", READER, 0.0), device("Phone", PHONE, 0.0)), bonded.toArrayList().toSet())
  }

  @Test
  fun connectAndDisconnect() {
    assertEquals(Rejected("NOT_INITED"), host.call { connect(READER, it) })
    host.call { init("ble", it) }
    // A malformed address makes getRemoteDevice throw inside the stub's connect, which must settle
    // as CONNECT_ERROR.
    assertEquals(Rejected("CONNECT_ERROR"), host.call { connect("not a mac", it) })
    assertEquals(true, host.call { connect(READER, it) })
    assertEquals(listOf(JavaOnlyMap.of("status", "CONNECTED")), events("onConnectionStatus"))
    assertEquals(true, host.call { isConnected(it) })
    host.call { disconnect(it) }
    assertEquals(false, host.call { isConnected(it) })
  }

  @Test
  fun inventoryReadsTheFieldOnBleAndUart() {
    ble.field += Tag("E200", "-52")
    uart.field += Tag("E280", "-40")
    host.call { init("ble", it) }
    // Init alone leaves the BLE reader not ready, so inventory fails, and stop gives false because
    // none is running.
    assertEquals(false, host.call { startInventory(it) })
    assertEquals(false, host.call { stopInventory(it) })
    host.call { connect(READER, it) }
    assertEquals(true, host.call { startInventory(it) })
    assertEquals(true, host.call { stopInventory(it) })
    host.call { init("uart", it) }
    assertEquals(true, host.call { startInventory(it) })
    // The BLE tag keeps its rssi only if the module turned on setSupportRssi, since the stub
    // reader otherwise reports it as null.
    assertEquals(listOf(JavaOnlyMap.of("epc", "E200", "rssi", "-52"), JavaOnlyMap.of("epc", "E280", "rssi", "-40")), events("onTagRead"))
  }

  @Test
  fun setPowerKeepsToTheRange() {
    host.call { init("uart", it) }
    assertEquals(true, host.call { setPower(30, it) })
    assertEquals(false, host.call { setPower(31, it) })
  }

  @Test
  fun triggerPressAndRelease() {
    host.call { init("ble", it) }
    ble.pressTrigger(293)
    // One press gives a down event, then an up event; keyCode 293 arrives as a Double.
    assertEquals(listOf(JavaOnlyMap.of("down", true, "keyCode", 293.0), JavaOnlyMap.of("down", false, "keyCode", 293.0)), events("onTriggerKey"))
  }

  @Test
  fun freeDisconnectsBleAndClosesUart() {
    host.call { init("ble", it) }
    host.call { connect(READER, it) }
    assertEquals(true, host.call { free(it) })
    assertEquals(false, host.call { isConnected(it) })
    host.call { init("uart", it) }
    host.call { free(it) }
    assertEquals(false, host.call { isConnected(it) })
    // free on UART leaves it not ready until the next init.
    assertEquals(false, host.call { startInventory(it) })
    host.call { init("uart", it) }
    assertEquals(true, host.call { startInventory(it) })
  }
}
