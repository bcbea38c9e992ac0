package app.fenmedex

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.rscja.deviceapi.RFIDWithUHFBLE
import com.rscja.deviceapi.RFIDWithUHFUART
import com.rscja.deviceapi.interfaces.ConnectionStatus
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback
import com.rscja.deviceapi.interfaces.KeyEventCallback
import com.rscja.deviceapi.interfaces.ScanBTCallback

/**
 * Ponte JS <-> SDKs UHF da Chainway.
 *
 * Transporte selecionável via init(): "ble" (padrão) ou "uart".
 * Mesmo nome, nomes de evento e dados nos dois; o transporte não vaza para o front-end.
 *
 * Ciclo:
 *   init() -> (descoberta e connect() só no BLE; no UART o leitor já abre em init) -> startInventory() -> onTagRead
 *
 * Eventos emitidos: onTriggerKey, onTagRead, onConnectionStatus, onBtDeviceFound.
 */
class ChainwayRfidModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  private var transport: String = "ble"            // atual: "ble" | "uart"

  private var ble: RFIDWithUHFBLE? = null
  private var uart: RFIDWithUHFUART? = null
  /**
   * Written from SDK callbacks and read by bridge methods, so writes must be visible across
   * threads.
   */
  @Volatile private var connected: Boolean = false

  override fun getName() = "ChainwayRfid"

  private fun emit(event: String, params: WritableMap?) {
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(event, params)
  }

  // ── Callbacks ────────────────────────────────────────────────────────────
  private fun attachBleCallbacks(b: RFIDWithUHFBLE) {
    b.setConnectionStatusCallback(object : ConnectionStatusCallback<Any> {
      override fun getStatus(status: ConnectionStatus?, device: Any?) {
        // Any status other than CONNECTED, including null, clears connected. The flag follows only
        // the last status received.
        connected = (status == ConnectionStatus.CONNECTED)
        val p = Arguments.createMap()
        p.putString("status", status?.name ?: "UNKNOWN")
        emit("onConnectionStatus", p)
      }
    })
    b.setKeyEventCallback(object : KeyEventCallback {
      override fun onKeyDown(keyCode: Int) {
        val p = Arguments.createMap(); p.putBoolean("down", true); p.putInt("keyCode", keyCode)
        emit("onTriggerKey", p)
      }
      override fun onKeyUp(keyCode: Int) {
        val p = Arguments.createMap(); p.putBoolean("down", false); p.putInt("keyCode", keyCode)
        emit("onTriggerKey", p)
      }
    })
    b.setInventoryCallback(inventoryCallback)
  }

  // Único caminho para EPC/RSSI: usado pelo BLE e pelo UART.
  private val inventoryCallback = IUHFInventoryCallback { tag ->
    if (tag == null) return@IUHFInventoryCallback
    val p = Arguments.createMap()
    p.putString("epc", tag.epc ?: "")
    p.putString("rssi", tag.rssi ?: "")
    emit("onTagRead", p)
  }

  // ── Transporte ───────────────────────────────────────────────────────────
  // Seleciona o transporte. "uart" inicializa o leitor direto (não usa BLE);
  // "ble" (padrão) inicializa o caminho Bluetooth. Mesmo nome do módulo, eventos
  // e dados. A instância é cacheada entre inicializações.
  @ReactMethod
  fun init(transport: String, promise: Promise) {
    try {
      // The transport is stored before init runs, so it stays changed even if init throws. Any
      // value other than "uart" selects BLE.
      this.transport = transport
      if (transport == "uart") {
        // The instance is created once and reused, but init runs again on every call.
        val u = uart ?: RFIDWithUHFUART.getInstance().also { uart = it }
        // UART has no status callback, so connected comes only from the init result.
        connected = u.init(reactApplicationContext)
        // Only the inventory callback is attached on UART, so onTriggerKey and onConnectionStatus
        // are never emitted on this path.
        u.setInventoryCallback(inventoryCallback)
        promise.resolve(connected)
      } else {
        val b = ble ?: RFIDWithUHFBLE.getInstance().also { ble = it }
        val ok = b.init(reactApplicationContext)
        // Callbacks are attached again on every init('ble'). The promise carries the init result
        // either way.
        attachBleCallbacks(b)
        promise.resolve(ok)
      }
    } catch (e: Exception) {
      promise.reject("INIT_ERROR", e.message, e)
    }
  }

  // ── Descoberta BLE ───────────────────────────────────────────────────────
  @ReactMethod
  fun scanDevices(promise: Promise) {
    val b = ble
    if (b == null) { promise.reject("NOT_INITED", "Chame init('ble') antes."); return }
    try {
      b.startScanBTDevices(object : ScanBTCallback {
        override fun getDevices(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {
          if (device == null) return
          val p = Arguments.createMap()
          // Reading the name can throw without Bluetooth permission. The device is still reported
          // with an empty name.
          val name = try { device.name } catch (_: SecurityException) { null }
          p.putString("name", name ?: "")
          p.putString("address", device.address ?: "")
          p.putInt("rssi", rssi)
          emit("onBtDeviceFound", p)
        }
      })
      // This resolves once scanning starts. Results arrive only as onBtDeviceFound events.
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("SCAN_ERROR", e.message, e)
    }
  }

  // Dispositivos pareados no Android. Itera com SecurityException tratada.
  @ReactMethod
  fun listBondedDevices(promise: Promise) {
    try {
      val arr = Arguments.createArray()
      val manager = reactApplicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
      // With no permission or no adapter, this resolves an empty array instead of rejecting.
      val bonded: Set<BluetoothDevice>? = try {
        manager?.adapter?.bondedDevices
      } catch (_: SecurityException) {
        null
      }
      bonded?.forEach { d ->
        val mapItem = Arguments.createMap()
        val name = try { d.name } catch (_: SecurityException) { null }
        mapItem.putString("name", name ?: "")
        mapItem.putString("address", d.address ?: "")
        // The rssi is fixed at 0 so items have the same fields as onBtDeviceFound payloads.
        mapItem.putInt("rssi", 0)
        arr.pushMap(mapItem)
      }
      promise.resolve(arr)
    } catch (e: Exception) {
      promise.reject("BONDED_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun stopScan(promise: Promise) {
    try {
      ble?.stopScanBTDevices()
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("STOPSCAN_ERROR", e.message, e)
    }
  }

  // ── Conexão ──────────────────────────────────────────────────────────────
  @ReactMethod
  fun connect(mac: String, promise: Promise) {
    val b = ble
    if (b == null) { promise.reject("NOT_INITED", "Chame init('ble') antes."); return }
    try {
      // Errors from stopping the scan are ignored so that connecting still proceeds.
      try { b.stopScanBTDevices() } catch (_: Exception) {}
      b.connect(mac)
      // A failure here is ignored. Resolving true means connect returned; the real state comes
      // through onConnectionStatus.
      try { b.setSupportRssi(true) } catch (_: Exception) {}
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("CONNECT_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun disconnect(promise: Promise) {
    // The flag is cleared at once rather than waiting for a status callback.
    try { ble?.disconnect(); connected = false; promise.resolve(true) }
    catch (e: Exception) { promise.reject("DISCONNECT_ERROR", e.message, e) }
  }

  @ReactMethod
  fun isConnected(promise: Promise) {
    // No UART vale o resultado do init até o free; no BLE vale o último status recebido.
    promise.resolve(connected)
  }

  // ── Inventário ───────────────────────────────────────────────────────────
  @ReactMethod
  fun startInventory(promise: Promise) {
    try {
      // With no instance for the current transport, this resolves false instead of rejecting.
      val r = if (transport == "uart") uart?.startInventoryTag() ?: false
              else ble?.startInventoryTag() ?: false
      promise.resolve(r)
    }
    catch (e: Exception) { promise.reject("INV_START_ERROR", e.message, e) }
  }

  @ReactMethod
  fun stopInventory(promise: Promise) {
    try {
      val r = if (transport == "uart") uart?.stopInventory() ?: false
              else ble?.stopInventory() ?: false
      promise.resolve(r)
    }
    catch (e: Exception) { promise.reject("INV_STOP_ERROR", e.message, e) }
  }

  @ReactMethod
  fun setPower(power: Int, promise: Promise) {
    try {
      val r = if (transport == "uart") uart?.setPower(power) ?: false
              else ble?.setPower(power) ?: false
      promise.resolve(r)
    }
    catch (e: Exception) { promise.reject("SETPOWER_ERROR", e.message, e) }
  }

  // Libera o UART e, no BLE, desconecta; em erro resolve false em vez de rejeitar.
  @ReactMethod
  fun free(promise: Promise) {
    try {
      // The BLE reader is only disconnected. The cached instances are kept for the next init.
      uart?.free(); if (transport != "uart") ble?.disconnect()
      connected = false
      promise.resolve(true)
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }

  /**
   * The JS NativeEventEmitter calls these. Events are emitted regardless of listener count.
   */
  @ReactMethod fun addListener(eventName: String) {}
  @ReactMethod fun removeListeners(count: Int) {}
}
