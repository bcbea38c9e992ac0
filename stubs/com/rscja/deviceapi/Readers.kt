// Stand-in for the Chainway UHF reader SDK and the reader: the BLE and UART readers, written from
// the module's calls alone. A reader's field holds the tags that the world puts in front of it.
package com.rscja.deviceapi

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import com.rscja.deviceapi.interfaces.ConnectionStatus
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback
import com.rscja.deviceapi.interfaces.KeyEventCallback
import com.rscja.deviceapi.interfaces.ScanBTCallback

class Tag(val epc: String?, val rssi: String?)

/** What both readers share: the field, readiness, inventory and power. */
open class UhfReader {
  /** The tags in the reader's field. */
  val field = mutableListOf<Tag>()
  protected var ready = false
  private var inventoryCallback: IUHFInventoryCallback? = null
  private var inventoryRunning = false

  fun setInventoryCallback(callback: IUHFInventoryCallback?) { inventoryCallback = callback }

  fun startInventoryTag(): Boolean {
    if (!ready) return false
    inventoryRunning = true
    // Every tag in the field is reported once, synchronously, before this returns; the real SDK
    // reads tags from the radio in the background until stopInventory.
    field.forEach { inventoryCallback?.callback(read(it)) }
    return true
  }

  fun stopInventory(): Boolean = inventoryRunning.also { inventoryRunning = false }

  fun setPower(power: Int): Boolean = ready && power in 1..30

  protected open fun read(tag: Tag) = tag

  protected fun close() { ready = false; inventoryRunning = false }
}

class RFIDWithUHFBLE private constructor() : UhfReader() {
  private var adapter: BluetoothAdapter? = null
  private var statusCallback: ConnectionStatusCallback<Any>? = null
  private var keyCallback: KeyEventCallback? = null
  private var scan: ScanCallback? = null
  private var supportRssi = false

  fun init(context: Context): Boolean {
    adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
    return adapter != null
  }

  fun setConnectionStatusCallback(callback: ConnectionStatusCallback<Any>?) { statusCallback = callback }

  fun setKeyEventCallback(callback: KeyEventCallback?) { keyCallback = callback }

  fun startScanBTDevices(callback: ScanBTCallback) {
    stopScanBTDevices()
    val le = checkNotNull(adapter?.bluetoothLeScanner) { "Bluetooth LE unavailable" }
    scan = object : ScanCallback() {
      override fun onScanResult(callbackType: Int, result: ScanResult) =
        callback.getDevices(result.device, result.rssi, result.scanRecord?.bytes)
    }.also { le.startScan(it) }
  }

  fun stopScanBTDevices() {
    scan?.let { adapter?.bluetoothLeScanner?.stopScan(it) }
    scan = null
  }

  fun connect(mac: String) {
    val device = checkNotNull(adapter) { "No Bluetooth adapter" }.getRemoteDevice(mac)
    // Marks the reader ready and reports CONNECTED at once, with no radio link; the real SDK
    // connects to the reader over Bluetooth and reports the status later.
    ready = true
    statusCallback?.getStatus(ConnectionStatus.CONNECTED, device)
  }

  fun setSupportRssi(support: Boolean) { supportRssi = support }

  override fun read(tag: Tag) = if (supportRssi) tag else Tag(tag.epc, null)

  fun disconnect() {
    close()
    statusCallback?.getStatus(ConnectionStatus.DISCONNECTED, null)
  }

  /** Presses and releases the reader's trigger. */
  fun pressTrigger(keyCode: Int) {
    keyCallback?.onKeyDown(keyCode)
    keyCallback?.onKeyUp(keyCode)
  }

  companion object {
    private val instance = RFIDWithUHFBLE()
    fun getInstance() = instance
  }
}

class RFIDWithUHFUART private constructor() : UhfReader() {
  /** The serial reader is built in: it answers once opened. */
  fun init(context: Context): Boolean { ready = true; return true }

  fun free(): Boolean { close(); return true }

  companion object {
    private val instance = RFIDWithUHFUART()
    fun getInstance() = instance
  }
}
