/*
 * ADB over TCP to the head unit's own adb daemon. Each message is a 24-byte little-endian header
 * (command, arg0, arg1, data length, data byte sum, command xor 0xffffffff) and its data. connect
 * answers AUTH TOKEN with the token's signature and, when a second TOKEN says the key is unknown,
 * sends the public key and waits for CNXN while the user allows it. exec runs one shell: stream
 * until CLSE. Any failure closes the link, so the caller connects again.
 */
package com.talraria.carkey.adb

import com.talraria.carkey.Logs
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPair
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.util.Base64

/** A minimal adb host: one link, shell commands run one at a time. */
class AdbProtocolClient(private val keyPair: KeyPair) {

    private companion object {
        const val HOST = "127.0.0.1"
        const val PORT = 5555
        const val CNXN = 0x4e584e43
        const val AUTH = 0x48545541
        const val OPEN = 0x4e45504f
        const val OKAY = 0x59414b4f
        const val CLSE = 0x45534c43
        const val WRTE = 0x45545257
        const val VERSION = 0x01000000
        const val MAX_DATA = 4096
        const val AUTH_TOKEN = 1
        const val AUTH_SIGNATURE = 2
        const val AUTH_RSAPUBLICKEY = 3
        const val READ_TIMEOUT_MS = 10_000
        /** Time the user has to tap "allow" on the head unit. */
        const val APPROVE_TIMEOUT_MS = 60_000
        /** SHA-1's DigestInfo prefix: adb signs the token as if it were a SHA-1 digest. */
        val SHA1_PREFIX = byteArrayOf(
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14
        )
    }

    private class Message(val cmd: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    @Volatile private var socket: Socket? = null
    private lateinit var input: DataInputStream
    private lateinit var output: OutputStream
    private var nextLocalId = 1

    @Volatile var isConnected = false
        private set

    @Synchronized
    fun connect(): Boolean {
        disconnect()
        return try {
            val s = Socket()
            socket = s
            s.connect(InetSocketAddress(HOST, PORT), READ_TIMEOUT_MS)
            s.soTimeout = READ_TIMEOUT_MS
            s.tcpNoDelay = true
            input = DataInputStream(s.getInputStream().buffered())
            output = s.getOutputStream()
            send(CNXN, VERSION, MAX_DATA, "host::\u0000".toByteArray())
            handshake(s)
            s.soTimeout = READ_TIMEOUT_MS
            isConnected = true
            Logs.w("adb", "connected")
            true
        } catch (t: Throwable) {
            Logs.w("adb", "connect failed: $t")
            disconnect()
            false
        }
    }

    private fun handshake(s: Socket) {
        var signed = false
        var keySent = false
        while (true) {
            val m = read()
            when {
                m.cmd == CNXN -> return
                m.cmd != AUTH || m.arg0 != AUTH_TOKEN -> throw IOException("unexpected ${m.cmd} ${m.arg0}")
                !signed -> { signed = true; send(AUTH, AUTH_SIGNATURE, 0, sign(m.data)) }
                !keySent -> {
                    keySent = true
                    Logs.w("adb", "key not known yet, waiting for the user to allow it")
                    s.soTimeout = APPROVE_TIMEOUT_MS
                    send(AUTH, AUTH_RSAPUBLICKEY, 0, publicKey())
                }
                else -> throw IOException("public key refused")
            }
        }
    }

    /** Runs a shell command and returns its output, or null when there is no working link. */
    @Synchronized
    fun exec(cmd: String): String? {
        if (!isConnected) return null
        return try {
            val local = nextLocalId++
            send(OPEN, local, 0, "shell:$cmd\u0000".toByteArray())
            val out = ByteArrayOutputStream()
            while (true) {
                val m = read()
                // Skips what is left of an earlier stream.
                if (m.arg1 != local) continue
                when (m.cmd) {
                    WRTE -> { out.write(m.data); send(OKAY, local, m.arg0, ByteArray(0)) }
                    CLSE -> { if (m.arg0 != 0) send(CLSE, local, m.arg0, ByteArray(0)); break }
                }
            }
            out.toString(Charsets.UTF_8.name())
        } catch (t: Throwable) {
            Logs.w("adb", "exec failed: $t")
            disconnect()
            null
        }
    }

    /** Not synchronized: closing the socket also ends an exec that is waiting on it. */
    fun disconnect() {
        isConnected = false
        runCatching { socket?.close() }
        socket = null
    }

    private fun read(): Message {
        val h = ByteArray(24)
        input.readFully(h)
        val b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN)
        val cmd = b.int; val arg0 = b.int; val arg1 = b.int; val len = b.int
        b.int
        if (b.int != cmd.inv()) throw IOException("bad message header")
        val data = ByteArray(len)
        input.readFully(data)
        return Message(cmd, arg0, arg1, data)
    }

    private fun send(cmd: Int, arg0: Int, arg1: Int, data: ByteArray) {
        val b = ByteBuffer.allocate(24 + data.size).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.size)
            .putInt(data.sumOf { it.toInt() and 0xff }).putInt(cmd.inv()).put(data)
        output.write(b.array())
        output.flush()
    }

    private fun sign(token: ByteArray): ByteArray =
        Signature.getInstance("NONEwithRSA").run {
            initSign(keyPair.private)
            update(SHA1_PREFIX + token)
            sign()
        }

    /**
     * adb's public key format: the RSAPublicKey struct (modulus size in words, n0inv = -1/n mod
     * 2^32, modulus and R^2 mod n little-endian, exponent), base64, a space, a name and a NUL.
     */
    private fun publicKey(): ByteArray {
        val key = keyPair.public as RSAPublicKey
        val n = key.modulus
        val words = (n.bitLength() + 31) / 32
        val r32 = BigInteger.ONE.shiftLeft(32)
        val n0inv = r32.subtract(n.mod(r32).modInverse(r32))
        val rr = BigInteger.ONE.shiftLeft(words * 64).mod(n)
        val b = ByteBuffer.allocate(12 + words * 8).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(words).putInt(n0inv.toInt()).put(littleEndian(n, words * 4))
            .put(littleEndian(rr, words * 4)).putInt(key.publicExponent.toInt())
        return (Base64.getEncoder().encodeToString(b.array()) + " carkey@headunit\u0000").toByteArray()
    }

    private fun littleEndian(v: BigInteger, size: Int): ByteArray =
        v.toByteArray().reversedArray().copyOf(size)
}
