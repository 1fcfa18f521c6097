// Stand-in for the device's Android Keystore (the "AndroidKeyStore" JCA provider), which lives in
// the device's keystore daemon and is missing on this JVM. It keeps AES keys in memory, which is
// what MasterKey and EncryptedSharedPreferences (Tink) use. Installed by the test and run set-up,
// which plays the device.
package com.zaldarel.device

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for the Android Keystore") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyGenerator.AES", Generator::class.java.name)
  }

  class Store : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
      keys[alias] = key as SecretKey
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
  }

  /** Generates the key named by a KeyGenParameterSpec and keeps it under that alias. */
  class Generator : KeyGeneratorSpi() {
    private var alias: String? = null
    private var size = 256
    private var random: SecureRandom? = null

    override fun engineInit(random: SecureRandom?) { this.random = random }
    override fun engineInit(keysize: Int, random: SecureRandom?) { size = keysize; this.random = random }
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
      // KeyGenParameterSpec is read by name: it may come from another sandbox's class loader.
      alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
      val keySize = params.javaClass.getMethod("getKeySize").invoke(params) as Int
      if (keySize > 0) size = keySize
      this.random = random
    }

    override fun engineGenerateKey(): SecretKey {
      val generator = KeyGenerator.getInstance("AES", "SunJCE")
      if (random != null) generator.init(size, random) else generator.init(size)
      return generator.generateKey().also { key -> alias?.let { keys[it] = key } }
    }
  }

  companion object {
    private val keys = ConcurrentHashMap<String, SecretKey>()

    /** Makes this the device's "AndroidKeyStore" provider. */
    @JvmStatic fun install() {
      if (Security.getProvider("AndroidKeyStore") !is AndroidKeyStoreStandIn) {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreStandIn())
      }
    }
  }
}
