/*
 * Pushes GBK-encoded text lines to a BLE peripheral named CarKeyLink over a single GATT
 * characteristic, connecting directly when a MAC is known and scanning by name otherwise. start
 * and stop drive the lifecycle, and scan results, the GATT callbacks and delayed retries on the
 * main handler move the connection between scanning, connecting and ready. send only enqueues, and
 * pump keeps exactly one write in flight. It starts the next write only when onCharacteristicWrite
 * arrives. A disconnect clears the queue and schedules a reconnect unless stop set closed.
 */
package com.talraria.carkey

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.nio.charset.Charset
import java.util.Locale
import java.util.UUID
import kotlin.collections.ArrayDeque

/**
 * BLE 写入端：扫描 `CarKeyLink` → 连接（优先已知 MAC）→ 写入配置特征；
 * 队列化发送 GBK 文本行（≤180 B/写）。断线自动重连。
 */
class BlePusher(
    private val ctx: Context,
    private val onState: (String) -> Unit,
) {
    companion object {
        const val DEVICE_NAME = "CarKeyLink"
        private const val TAG = "CarKeyApp.Ble"
        /**
         * Service and characteristic looked up after discovery; every queued line is written to
         * CHR, and CHR is also read once to decide whether to bond.
         */
        val SVC: UUID = UUID.fromString("4259C001-4155-544F-E0A9-E50E24DCCA9E")
        val CHR: UUID = UUID.fromString("4259C002-4155-544F-E0A9-E50E24DCCA9E")
        private val GBK = Charset.forName("GBK")
        /**
         * Per-write byte cap that encode trims each line down to, below the 244-byte ATT payload
         * allowed by the 247 MTU requested later.
         */
        private const val MAX_BYTES = 180
    }

    private val main = Handler(Looper.getMainLooper())
    private val adapter: BluetoothAdapter? =
        (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    private var gatt: BluetoothGatt? = null
    private var chr: BluetoothGattCharacteristic? = null
    /**
     * True only between a successful service discovery and the next disconnect; send drops lines
     * while it is false.
     */
    @Volatile private var isReady = false
    fun isReady(): Boolean = isReady
    /**
     * Null means scan first; a scan result fills it, so later reconnects go straight to that
     * address.
     */
    private var wantMac: String? = null
    /**
     * Set by stop; every delayed retry checks it so nothing reconnects after stop.
     */
    private var closed = false
    private var scanning = false

    private val queue = ArrayDeque<String>()
    /**
     * Allows one outstanding write at a time. It is cleared by the write callback, a refused
     * write, a disconnect or stop.
     */
    private var writeBusy = false
    private var writeSentMs = 0L
    private var lastDLogMs = 0L
    /**
     * Counts disconnects since the last ready state or scan hit; the third one falls back to
     * scanning.
     */
    private var directFails = 0
    private var bondAsked = false   // 只请求一次配对

    @SuppressLint("MissingPermission")
    fun start(mac: String?) {
        // getRemoteDevice accepts only upper-case hex addresses, so the MAC is normalised here.
        wantMac = mac?.uppercase(Locale.ROOT)
        closed = false
        Logs.w("ble", "start mac=$wantMac")
        if (wantMac != null) connect() else scan()
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        Logs.w("ble", "stop")
        closed = true
        stopScan()
        // Wrapped so stop still resets state if the GATT calls throw.
        runCatching { gatt?.disconnect() }
        runCatching { gatt?.close() }
        gatt = null
        chr = null
        synchronized(this) { writeBusy = false; queue.clear() }
    }

    /** 入队发送；新的 D: 行替换队列中旧的 D: 行，D: 日志每秒最多一条。 */
    @Synchronized fun send(line: String) {
        if (chr == null || !isReady) return
        val bytes = encode(line)
        // A line that encodes to nothing, such as an empty string, is never queued.
        if (bytes.isEmpty()) return
        if (line.startsWith("D:")) {
            val now = SystemClock.elapsedRealtime()
            if (now - lastDLogMs >= 1000) { lastDLogMs = now; Logs.w("send", line) }
            // Only the newest D: line survives, so stale readings never wait in the queue.
            queue.removeAll { it.startsWith("D:") }
        }
        // Caps the queue at 8: with 8 waiting, the oldest is dropped before the new line is added.
        if (queue.size >= 8) queue.removeFirst()
        // Stores the trimmed bytes decoded back to text, so pump re-encodes them to at most
        // MAX_BYTES.
        queue.addLast(String(bytes, GBK))
        pump()
    }

    private fun encode(line: String): ByteArray {
        var s = line
        var b = s.toByteArray(GBK)
        // Trims one char at a time from the end; for example, 100 two-byte GBK characters (200 B)
        // end as 90 characters (180 B).
        while (b.size > MAX_BYTES && s.isNotEmpty()) { s = s.substring(0, s.length - 1); b = s.toByteArray(GBK) }
        return b
    }

    @SuppressLint("MissingPermission")
    @Synchronized private fun pump() {
        if (writeBusy) return
        val g = gatt ?: return
        val c = chr ?: return
        // The line leaves the queue before the write is attempted, so a refused write loses that
        // line.
        val line = queue.removeFirstOrNull() ?: return
        val bytes = line.toByteArray(GBK)
        writeBusy = true
        writeSentMs = SystemClock.elapsedRealtime()
        // Default write type expects a response, which is what triggers onCharacteristicWrite and
        // releases writeBusy.
        c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        @Suppress("DEPRECATION")
        run {
            c.value = bytes
            val ok = g.writeCharacteristic(c)
            // On refusal the busy flag is cleared, and the next send or write callback calls pump
            // again.
            if (!ok) { writeBusy = false; Logs.w("ble", "writeCharacteristic=false len=${bytes.size}") }
        }
    }

    // ---------- 连接 ----------

    @SuppressLint("MissingPermission")
    private fun connect() {
        val mac = wantMac
        if (mac.isNullOrBlank()) { scan(); return }
        val dev = try { adapter?.getRemoteDevice(mac) } catch (_: Throwable) { null }
        // An address the adapter rejects falls back to scanning after 2 s.
        if (dev == null) { main.postDelayed({ if (!closed) scan() }, 2000); return }
        onState("连接 $mac …")
        // Releases any previous GATT client before a new one replaces it.
        gatt?.close()
        isReady = false
        try {
            // 强制走 LE 传输
            gatt = dev.connectGatt(ctx, false, cb, BluetoothDevice.TRANSPORT_LE)
        } catch (t: Throwable) {
            Logs.w("ble", "connectGatt fail: ${t.message} -> scan")
            gatt = null
            main.postDelayed({ if (!closed) scan() }, 2000)
        }
    }

    @SuppressLint("MissingPermission")
    private fun scan() {
        // Returns silently when there is no LE scanner, for example with the adapter off.
        val sc = adapter?.bluetoothLeScanner ?: return
        // Guards against starting a second scan with the same callback.
        if (scanning) return
        scanning = true
        onState("扫描 $DEVICE_NAME …")
        val filter = ScanFilter.Builder().setDeviceName(DEVICE_NAME).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        try { sc.startScan(listOf(filter), settings, scanCb) }
        catch (t: Throwable) { scanning = false; onState("扫描失败：${t.message}") }
    }

    @SuppressLint("MissingPermission")
    private fun stopScan() {
        if (!scanning) return
        scanning = false
        try { adapter?.bluetoothLeScanner?.stopScan(scanCb) } catch (_: Throwable) {}
    }

    private val scanCb = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val mac = result.device?.address ?: return
            Log.i(TAG, "found ${result.device?.name} $mac ${result.rssi}")
            // The first advertiser that matches the name wins; scanning stops at once.
            stopScan()
            wantMac = mac.uppercase(Locale.ROOT)   // 记住，下次直连
            directFails = 0
            // connect runs from the main handler rather than inside the scan callback.
            main.post { connect() }
        }
        override fun onScanFailed(errorCode: Int) { scanning = false; onState("扫描失败 code=$errorCode") }
    }

    // ---------- GATT ----------

    @SuppressLint("MissingPermission")
    private val cb = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            Logs.w("ble", "conn state=$newState status=$status")
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    onState("已连接，发现服务…")
                    // Readiness comes later, from onServicesDiscovered.
                    g.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // A disconnect drops pending lines and resets the write state, so nothing is
                    // sent on the next link.
                    synchronized(this@BlePusher) { isReady = false; chr = null; writeBusy = false; queue.clear() }
                    onState("已断开")
                    runCatching { g.close() }
                    if (!closed) {
                        directFails++
                        main.postDelayed({
                            if (closed) return@postDelayed
                            // Retries 3 s later: the first two disconnects reconnect directly, and
                            // the third resets the counter and rescans.
                            if (directFails >= 3) { directFails = 0; scan() } else connect()
                        }, 3000)
                    }
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            Logs.w("ble", "services status=$status")
            val c = g.getService(SVC)?.getCharacteristic(CHR)
            // The disconnect this triggers enters the reconnect path above.
            if (c == null) { onState("没找到配置特征（固件版本不对？）"); runCatching { g.disconnect() }; return }
            chr = c
            isReady = true
            directFails = 0
            runCatching { g.requestMtu(247) }
            onState("就绪（${wantMac}）")
            // If the read cannot be started, bonding is requested at once; otherwise
            // onCharacteristicRead decides.
            val asked = runCatching { g.readCharacteristic(c) }.getOrDefault(false)
            if (!asked) requestBond(g)
        }

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val v = runCatching { c.value }.getOrNull()
            // A successful non-empty read is taken as an encrypted link; an empty or failed read
            // requests bonding.
            if (status == BluetoothGatt.GATT_SUCCESS && v != null && v.isNotEmpty()) {
                Logs.w("ble", "config read ok len=${v.size} -> encrypted")
            } else {
                Logs.w("ble", "config read empty status=$status -> bond")
                requestBond(g)
            }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // A failed write is only logged; the queue keeps draining.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logs.w("ble", "write status=$status")
            }
            val dt = SystemClock.elapsedRealtime() - writeSentMs
            // Writes slower than 800 ms, measured from writeSentMs, are logged.
            if (dt > 800) Logs.w("ble", "write took ${dt}ms")
            // Chains the queue: each completed write starts the next one.
            synchronized(this@BlePusher) { writeBusy = false; pump() }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            Logs.w("ble", "mtu=$mtu status=$status")
        }
    }

    /** 请求与设备配对（只请求一次），12 秒后记录配对状态。 */
    @SuppressLint("MissingPermission")
    private fun requestBond(g: BluetoothGatt) {
        if (bondAsked) return
        // Never reset, not even by stop, so bonding is asked at most once per instance.
        bondAsked = true
        val d = g.device ?: return
        if (d.bondState == BluetoothDevice.BOND_BONDED) { Logs.w("ble", "already bonded"); return }
        Logs.w("ble", "request bond for car-app auth")
        runCatching { d.createBond() }
        // Only logs the bond state; nothing else depends on the result.
        main.postDelayed({ Logs.w("ble", "bond state after 12s: ${d.bondState}") }, 12000)
    }
}
