/*
 * Keeps the RSA key pair this app shows the head unit's adb daemon. It is made once, on the first
 * call, and stored in the app's files dir (PKCS#8 private, X.509 public); later calls load it, so
 * the head unit's "allow" for this key keeps holding.
 */
package com.talraria.carkey.adb

import android.content.Context
import java.io.File
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/** The app's own adb key, kept in its files dir. */
class AdbKeyStore(context: Context) {
    private val priv = File(context.filesDir, "adbkey")
    private val pub = File(context.filesDir, "adbkey.pub")

    fun loadOrGenerate(): KeyPair {
        if (priv.exists() && pub.exists()) {
            val kf = KeyFactory.getInstance("RSA")
            return KeyPair(
                kf.generatePublic(X509EncodedKeySpec(pub.readBytes())),
                kf.generatePrivate(PKCS8EncodedKeySpec(priv.readBytes()))
            )
        }
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        priv.writeBytes(pair.private.encoded)
        pub.writeBytes(pair.public.encoded)
        return pair
    }
}
