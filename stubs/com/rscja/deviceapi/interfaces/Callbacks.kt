// Stand-in for the Chainway UHF reader SDK and the reader: the callback types that the module
// hands to the readers. Written from the module's calls alone.
package com.rscja.deviceapi.interfaces

import android.bluetooth.BluetoothDevice
import com.rscja.deviceapi.Tag

enum class ConnectionStatus { CONNECTED, CONNECTING, DISCONNECTED }

interface ConnectionStatusCallback<T> {
  fun getStatus(status: ConnectionStatus?, device: T?)
}

interface KeyEventCallback {
  fun onKeyDown(keyCode: Int)
  fun onKeyUp(keyCode: Int)
}

fun interface IUHFInventoryCallback {
  fun callback(tag: Tag?)
}

interface ScanBTCallback {
  fun getDevices(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?)
}
