/*
 * Stand-in for CarKeyLink, the BLE peripheral, on Robolectric's Bluetooth shadows. It advertises
 * its name to scans, accepts connectGatt a moment later, offers BlePusher.SVC with CHR and keeps
 * every value written to CHR, decoded from GBK, in received. While reachable is false connections
 * fail; drop() breaks the link. ShadowCarKeyLinkGatt (robolectric.properties) takes the writes.
 */
package com.talraria.carkey.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.talraria.carkey.BlePusher
import java.nio.charset.Charset
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt

class CarKeyLink(ctx: Context, val mac: String = "24:6F:28:1A:2B:3C") {
    val received = mutableListOf<String>()
    var reachable = true
    /** Connection attempts that reached this peripheral. */
    var attempts = 0
    private var link: BluetoothGatt? = null
    private val main = Handler(Looper.getMainLooper())
    private val service = BluetoothGattService(BlePusher.SVC, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(BluetoothGattCharacteristic(
            BlePusher.CHR,
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
        ))
    }

    init {
        val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(mac)
        val name = BlePusher.DEVICE_NAME.toByteArray()
        // One advertising element: length, type 0x09 (complete local name), the name.
        val record = ScanRecord.parseFromBytes(byteArrayOf((name.size + 1).toByte(), 0x09) + name)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, record, -55, 0))
        shadowOf(device).setGattConnectionInterceptor { gatt -> main.post { accept(gatt) } }
        current = this
    }

    private fun accept(gatt: BluetoothGatt) {
        attempts++
        val s = Shadow.extract<ShadowBluetoothGatt>(gatt)
        if (!reachable) {
            s.gattCallback.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED)
            return
        }
        s.addDiscoverableService(service)
        link = gatt
        s.notifyConnection(mac)
    }

    fun drop() {
        link?.let { Shadow.extract<ShadowBluetoothGatt>(it).notifyDisconnection(mac) }
        link = null
    }

    companion object {
        private const val GATT_ERROR = 133
        private val GBK = Charset.forName("GBK")
        internal var current: CarKeyLink? = null
    }

    /** Takes each write to CHR while linked and confirms it on the main looper, as the radio does. */
    @Implements(BluetoothGatt::class)
    class ShadowCarKeyLinkGatt : ShadowBluetoothGatt() {
        @RealObject private lateinit var gatt: BluetoothGatt

        @Implementation
        override fun writeCharacteristic(c: BluetoothGattCharacteristic): Boolean {
            val peer = current?.takeIf { it.link === gatt && c.uuid == BlePusher.CHR } ?: return false
            @Suppress("DEPRECATION")
            peer.received += String(c.value, GBK)
            val callback = gattCallback
            peer.main.post { callback.onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS) }
            return true
        }
    }
}
