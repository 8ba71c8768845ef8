/*
 * Stand-in for the car's head unit: its adb daemon on 127.0.0.1:5555 and the autoservice behind
 * `service call`. It speaks the ADB wire protocol and checks keys for real: a signature must verify
 * against a key it knows, and a public key it is sent counts as the user's "allow". It answers
 * `service call autoservice <tx> i32 <dev> i32 <fid>` from props (an Int, or a Float as its bits
 * for tx 7), a non-zero first word for an unknown property; other commands run with sh -c.
 */
package com.talraria.carkey.stubs

import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import kotlin.concurrent.thread

class HeadUnit : Closeable {
    /** (dev, fid) to the property's value. */
    val props = ConcurrentHashMap<Pair<Int, Int>, Number>()
    /** Keys the user has allowed, in the order they were sent. */
    val allowed = CopyOnWriteArrayList<PublicKey>()
    private val links = CopyOnWriteArrayList<Socket>()
    private val server = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress("127.0.0.1", 5555))
    }

    private val acceptor = thread(isDaemon = true, name = "headunit-adbd") {
        while (true) {
            val s = try { server.accept() } catch (_: IOException) { break }
            s.tcpNoDelay = true
            links += s
            thread(isDaemon = true) { runCatching { Link(s).serve() }; s.close() }
        }
    }

    override fun close() {
        server.close()
        // The port is free only once the accepting thread has let go of it.
        acceptor.join()
        links.forEach { it.close() }
    }

    private inner class Link(s: Socket) {
        private val input = DataInputStream(s.getInputStream())
        private val output = s.getOutputStream()
        private var cmd = 0
        private var arg0 = 0
        private var data = ByteArray(0)

        private fun read() {
            val h = ByteBuffer.wrap(ByteArray(24).also { input.readFully(it) }).order(ByteOrder.LITTLE_ENDIAN)
            cmd = h.int; arg0 = h.int
            h.int // arg1: the client's streams are answered one at a time, in order
            data = ByteArray(h.int)
            val sum = h.int
            check(h.int == cmd.inv()) { "bad magic" }
            input.readFully(data)
            check(sum == data.sumOf { it.toInt() and 0xff }) { "bad checksum" }
        }

        private fun send(cmd: Int, arg0: Int, arg1: Int, payload: ByteArray = ByteArray(0)) {
            val h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(cmd).putInt(arg0).putInt(arg1)
                .putInt(payload.size).putInt(payload.sumOf { it.toInt() and 0xff }).putInt(cmd.inv())
            output.write(h.array() + payload)
        }

        fun serve() {
            read()
            check(cmd == CNXN) { "no CNXN" }
            var token = newToken()
            while (true) {
                read()
                check(cmd == AUTH) { "not authorised" }
                if (arg0 == 2 && allowed.any { signed(it, token, data) }) break
                if (arg0 == 3) { allowed += parseKey(data); break }
                token = newToken()
            }
            send(CNXN, 0x01000000, 4096, "device::ro.product.name=headunit;\u0000".toByteArray())
            var nextId = 1
            while (true) {
                read()
                if (cmd != OPEN) continue
                val local = arg0
                val id = nextId++
                val out = run(String(data).trimEnd('\u0000').removePrefix("shell:")).toByteArray()
                send(OKAY, id, local)
                for (at in out.indices step 4096) {
                    send(WRTE, id, local, out.copyOfRange(at, minOf(out.size, at + 4096)))
                    do read() while (cmd != OKAY)
                }
                send(CLSE, id, local)
            }
        }

        private fun newToken() = ByteArray(20).also { SecureRandom().nextBytes(it); send(AUTH, 1, 0, it) }
    }

    private fun run(cmd: String): String {
        val m = SERVICE_CALL.matchEntire(cmd.trim())
            ?: return ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start()
                .run { inputStream.readBytes().decodeToString().also { waitFor() } }
        val (tx, dev, fid) = m.destructured
        val v = props[dev.toInt() to fid.toInt()] ?: return "Result: Parcel(ffffffea '....')\n"
        val word = if (tx == "7") java.lang.Float.floatToRawIntBits(v.toFloat()) else v.toInt()
        return "Result: Parcel(00000000 %08x   '........')\n".format(word)
    }

    /** The block adb signs: 00 01 ff.. 00, SHA-1's DigestInfo prefix, then the token itself. */
    private fun signed(key: PublicKey, token: ByteArray, sig: ByteArray): Boolean {
        val block = runCatching {
            Cipher.getInstance("RSA/ECB/NoPadding").apply { init(Cipher.DECRYPT_MODE, key) }.doFinal(sig)
        }.getOrElse { return false }
        val tail = SHA1_INFO + token
        val head = byteArrayOf(0, 1) + ByteArray(block.size - tail.size - 3) { -1 } + 0
        return block.contentEquals(head + tail)
    }

    /** adb's public key: base64 of (words, n0inv, n and R^2 mod n little-endian, e), then a name. */
    private fun parseKey(text: ByteArray): PublicKey {
        val raw = Base64.getDecoder().decode(String(text).substringBefore(' ').trimEnd('\u0000'))
        val b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        val words = b.int
        val n0inv = b.int
        fun number() = BigInteger(1, ByteArray(words * 4).also { b.get(it) }.reversedArray())
        val n = number()
        val rr = number()
        val r32 = BigInteger.ONE.shiftLeft(32)
        check(n.multiply(BigInteger.valueOf(n0inv.toLong())).add(BigInteger.ONE).mod(r32).signum() == 0) { "bad n0inv" }
        check(rr == BigInteger.ONE.shiftLeft(words * 64).mod(n)) { "bad rr" }
        return KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(n, BigInteger.valueOf(b.int.toLong())))
    }

    private companion object {
        const val CNXN = 0x4e584e43
        const val AUTH = 0x48545541
        const val OPEN = 0x4e45504f
        const val OKAY = 0x59414b4f
        const val CLSE = 0x45534c43
        const val WRTE = 0x45545257
        val SHA1_INFO = byteArrayOf(48, 33, 48, 9, 6, 5, 43, 14, 3, 2, 26, 5, 0, 4, 20)
        val SERVICE_CALL = Regex("service call autoservice (\\d+) i32 (-?\\d+) i32 (-?\\d+)")
    }
}
