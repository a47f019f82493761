/*
 * Covers catalog sync and fault-code lookup. CatalogSync fetches a manifest under an ETag and
 * downloads the bundle and assets it names. It checks them against their SHA-256 hashes and the
 * manifest's revision and schema, then stores them in FileCatalogStorage. After every failure
 * shown here the earlier bundle stays active. CodeLookup normalises a typed code, proposes
 * corrections for look-alike characters and picks the most specific definition for a vehicle
 * context built from the parsed catalog.
 */
package app.veltanor.car.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.IOException
import java.security.MessageDigest

class CatalogTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * A revision 3 bundle with one make and model, an ice variant v1, a bev variant v2, and three
     * definitions: P0420 unscoped, P0420 scoped to the model, and P0A80 limited to bev
     * powertrains.
     */
    private val bundle = """{"revision":3,"makes":[{"id":"mk","names":{"en":"Make"}}],
        "models":[{"id":"md","makeId":"mk","names":{"en":"Model"}}],
        "variants":[{"id":"v1","modelId":"md","powertrain":"ice"},{"id":"v2","modelId":"md","powertrain":"bev"}],
        "codeDefinitions":[
          {"id":"d1","code":"P0420","kind":"obd","version":1,"text":{"en":{"title":"Catalyst"}}},
          {"id":"d2","code":"P0420","kind":"obd","version":1,"scope":{"modelId":"md"},"text":{"en":{"title":"Model catalyst"}}},
          {"id":"d3","code":"P0A80","kind":"obd","scope":{"powertrains":["bev"]},"text":{"en":{"title":"Pack"}}}]}"""

    /**
     * Gives the lowercase hex SHA-256, the form the manifest carries.
     */
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** Serves a manifest and its files from a map, counting requests. */
    private class Server(val files: MutableMap<String, ByteArray>, var etag: String = "e1") : HttpTransport {
        val asked = mutableListOf<String>()
        var down = false
        override fun request(method: String, url: String, headers: Map<String, String>, body: ByteArray?): HttpResponse {
            if (down) throw IOException("down")
            asked += url
            // A manifest request that carries the current ETag gets 304 with an empty body.
            if (url.endsWith("/manifest") && headers["If-None-Match"] == etag) return HttpResponse(304, emptyMap(), ByteArray(0))
            // Paths are looked up after the scheme and host are stripped, so the relative and the
            // absolute URLs in the manifest reach the same map; unknown paths get 404.
            val b = files[url.substringAfter("http://h")] ?: return HttpResponse(404, emptyMap(), ByteArray(0))
            return HttpResponse(200, mapOf("ETag" to etag), b)
        }
    }

    /**
     * The bundle URL is relative and the asset URL is absolute; the asset hash is always that of
     * the bytes "asset".
     */
    private fun manifest(revision: Int, bundleSha: String, schema: Int = 1) =
        """{"revision":$revision,"schemaVersion":$schema,"bundle":{"url":"/b.json","sha256":"$bundleSha"},
            "assets":[{"id":"a","url":"http://h/a.bin","sha256":"${sha("asset".toByteArray())}"}]}""".toByteArray()

    @Test fun syncVerifiesHashesBeforeActivatingAndKeepsTheOldCatalogOnFailure() {
        val b = bundle.toByteArray()
        val server = Server(mutableMapOf("/api/v1/catalog/manifest" to manifest(3, sha(b)), "/b.json" to b, "/a.bin" to "asset".toByteArray()))
        val storage = FileCatalogStorage(tmp.newFolder())
        val sync = CatalogSync(server, "http://h/", storage)

        assertEquals(CatalogSyncResult.Updated(3), sync.sync())
        assertEquals(3, Catalog.parse(storage.activeBundleRaw()!!).revision)
        assertNotNull(storage.assetFile(sha("asset".toByteArray())))
        // Unchanged: the ETag answers 304.
        assertEquals(CatalogSyncResult.NotModified, sync.sync())

        // A new revision whose bundle bytes don't match the hash is refused; the old one stays.
        server.etag = "e2"
        server.files["/api/v1/catalog/manifest"] = manifest(4, sha("other".toByteArray()))
        assertEquals(CatalogSyncResult.Failed("bundle_hash_mismatch"), sync.sync())
        // A bundle whose revision differs from the manifest's is refused too.
        server.files["/api/v1/catalog/manifest"] = manifest(4, sha(b))
        // The hash now matches, but the bundle still says revision 3 against the manifest's 4.
        assertEquals(CatalogSyncResult.Failed("bundle_revision_mismatch"), sync.sync())
        server.files["/api/v1/catalog/manifest"] = manifest(4, sha(b), schema = 2)
        // The schema result is reported instead of the revision mismatch, which is still present.
        assertEquals(CatalogSyncResult.SchemaTooNew(2), sync.sync())
        server.down = true
        assertEquals(CatalogSyncResult.Failed("network"), sync.sync())
        assertEquals(3, Catalog.parse(storage.activeBundleRaw()!!).revision)
    }

    @Test fun codeLookupNormalisesSuggestsAndPicksTheMostSpecificFit() {
        // Case, spaces and the dash are dropped, and the seven characters split into the
        // five-character code and the two-character suffix.
        assertEquals(NormalizedCode("P042000", "P0420", "00", true), CodeLookup.normalize(" p-0420 00"))
        // The letter O in a digit position is corrected to zero, while a code that is already
        // valid gets no suggestion.
        assertEquals("P0020", CodeLookup.suggest("P0O20")?.correctedCode)
        assertNull(CodeLookup.suggest("P0420"))

        val catalog = Catalog.parse(bundle)
        val ice = VehicleContext.of(catalog, "v1")
        val hit = CodeLookup.lookup(catalog, "p0420-00", "obd", ice, null, "en")
        // Both P0420 definitions fit the ice car, and the one scoped to its model wins over the
        // unscoped one.
        assertEquals("matched" to "Model catalyst", hit.result to hit.explanation?.title)
        assertEquals("not_applicable", CodeLookup.lookup(catalog, "P0A80", null, ice, null, "en").result)
        assertEquals("matched", CodeLookup.lookup(catalog, "P0A80", null, VehicleContext.of(catalog, "v2"), null, "en").result)
        // Even with a correction on offer, a code that has no definition reports no_reference.
        assertEquals("no_reference", CodeLookup.lookup(catalog, "P0O20", null, ice, null, "en").result)
    }
}
