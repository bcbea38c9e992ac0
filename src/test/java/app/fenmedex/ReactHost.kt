// Stands in for the React Native runtime that hosts the module: it loads ChainwayRfidPackage into
// a ReactApplicationContext on Robolectric's application and records what the JS side receives.
package app.fenmedex

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** React Native's native maps need its JNI libraries; the JS side gets Java maps instead. */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    /**
     * Each call gives a new JavaOnlyMap or JavaOnlyArray, so payloads are plain Java collections
     * that tests compare by content with JavaOnlyMap.of.
     */
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
    @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
  }
}

/**
 * Only the rejection code is kept, so tests tell rejections apart by code alone.
 */
data class Rejected(val code: String?)

class ReactHost {
  /** Each event as JS receives it: name and payload. */
  val events = mutableListOf<Pair<String, Any?>>()

  /**
   * getJSModule answers every request with an emitter that appends the event name and data to
   * events, keeping emits in order; the returned emitter is cast to whatever type is asked for,
   * hence the suppressed warning.
   */
  val context = object : ReactApplicationContext(RuntimeEnvironment.getApplication()) {
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
      DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> events += name to data } as T
  }

  val modules = ChainwayRfidPackage().createNativeModules(context)

  /**
   * single throws unless exactly one module is named ChainwayRfid.
   */
  val rfid = modules.single { it.name == "ChainwayRfid" } as ChainwayRfidModule

  /** Runs one bridge method and gives what its promise settled with: a value or a Rejected. */
  fun call(method: ChainwayRfidModule.(Promise) -> Unit): Any? {
    // Stays null when the method does not settle the promise before returning, since only
    // synchronous settling is seen.
    var result: Any? = null
    // A resolve reaches the Callback, whose first argument is the value; reject is overridden to
    // record Rejected instead of calling a reject callback.
    rfid.method(object : PromiseImpl(Callback { result = it[0] }, null) {
      override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
        result = Rejected(code)
      }
    })
    return result
  }

  /** Robolectric's Bluetooth adapter, which the reader and the module share. */
  val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

  /**
   * getRemoteDevice throws for a malformed address; the name is set on the device's shadow so the
   * module sees it.
   */
  fun device(name: String, address: String): BluetoothDevice =
    adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

  /** A device nearby advertises: each LE scan running on the adapter sees it. */
  fun advertise(name: String, address: String, rssi: Int) =
    shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList()
      .forEach { it.onScanResult(1, ScanResult(device(name, address), null, rssi, 0)) }
}
