/*
 * Walks ChainwayRfidModule through a session as JS would: BLE init, discovery, connect, inventory,
 * trigger and bonded list, then UART, printing each promise result and the events it raised. step
 * settles one bridge method through ReactHost.call, and show prints only the events added since
 * the last print, using seen as an index into host.events. Tags are put into a reader's field
 * before startInventory, because inventory reports only what is there at that moment.
 */
package app.fenmedex

import com.facebook.react.bridge.Promise
import com.rscja.deviceapi.RFIDWithUHFBLE
import com.rscja.deviceapi.RFIDWithUHFUART
import com.rscja.deviceapi.Tag
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Goes through each job of ChainwayRfid as a React Native app would, printing what JS receives. */
@RunWith(RobolectricTestRunner::class)
class ChainwayRfidExample {
  private val host = ReactHost()
  private var seen = 0

  private fun show(what: String) {
    println(what)
    host.events.drop(seen).forEach { (name, payload) -> println("    event $name $payload") }
    seen = host.events.size
  }

  private fun step(name: String, method: ChainwayRfidModule.(Promise) -> Unit) =
    show("$name -> ${host.call(method)}")

  @Test
  fun run() {
    step("init('ble')") { init("ble", it) }
    step("scanDevices") { scanDevices(it) }
    host.advertise("UHF reader", "00:11:22:33:44:55", -48)
    host.advertise("Headset", "66:77:88:99:AA:BB", -71)
    show("two advertisements")
    step("connect('00:11:22:33:44:55')") { connect("00:11:22:33:44:55", it) }
    RFIDWithUHFBLE.getInstance().field += listOf(Tag("E2000017221101441890ABCD", "-52"), Tag("300833B2DDD9014000000001", "-61"))
    step("startInventory") { startInventory(it) }
    RFIDWithUHFBLE.getInstance().pressTrigger(293)
    show("trigger pressed")
    shadowOf(host.adapter).setBondedDevices(setOf(host.device("UHF reader", "00:11:22:33:44:55")))
    step("listBondedDevices") { listBondedDevices(it) }
    step("disconnect") { disconnect(it) }
    // After disconnect the UART singleton is ready as soon as init runs, so the inventory that
    // follows reports its tag without any connect.
    step("init('uart')") { init("uart", it) }
    RFIDWithUHFUART.getInstance().field += Tag("E28011606000020D6842A1B3", "-40")
    step("startInventory") { startInventory(it) }
    step("free") { free(it) }
  }
}
