package app.veltanor.car.data

import java.io.InputStream
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Builds TLS socket factories that keep the system roots and additionally trust the
 * root certificates read from a PEM stream. Hostname verification is not touched.
 */
object OldTls {

    /**
     * The system roots are tried first, so the PEM roots are consulted only after they reject a
     * chain.
     */
    fun socketFactory(pem: InputStream): SSLSocketFactory {
        val context = SSLContext.getInstance("TLS")
        context.init(
            null,
            arrayOf<TrustManager>(either(managerFor(null), managerFor(roots(pem)))),
            null,
        )
        return context.socketFactory
    }

    fun roots(pem: InputStream): KeyStore {
        val store = KeyStore.getInstance(KeyStore.getDefaultType())
        // Loading with nulls creates an empty store; a KeyStore must be loaded before entries can
        // be added.
        store.load(null, null)
        val certificates = CertificateFactory
            .getInstance("X.509")
            .generateCertificates(pem)
        // Aliases come from the index, so each certificate gets a distinct entry; an empty stream
        // leaves the store empty.
        for ((index, certificate) in certificates.withIndex()) {
            store.setCertificateEntry("isrg$index", certificate)
        }
        return store
    }

    /** A null [keys] yields the manager backed by the system trust store. */
    fun managerFor(keys: KeyStore?): X509TrustManager {
        val tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tm.init(keys)
        // Throws NoSuchElementException if the factory yields no X509 manager.
        return tm.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    /**
     * Accept a server chain trusted by either input; client chains are checked by the
     * first manager only.
     */
    fun either(
        first: X509TrustManager,
        second: X509TrustManager,
    ): X509TrustManager = object : X509TrustManager {
        override fun checkClientTrusted(
            chain: Array<out X509Certificate>,
            authType: String,
        ) {
            first.checkClientTrusted(chain, authType)
        }

        override fun checkServerTrusted(
            chain: Array<out X509Certificate>,
            authType: String,
        ) {
            try {
                first.checkServerTrusted(chain, authType)
            } catch (_: CertificateException) {
                second.checkServerTrusted(chain, authType)
            }
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> =
            first.acceptedIssuers + second.acceptedIssuers
    }
}
