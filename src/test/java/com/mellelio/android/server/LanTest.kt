/*
 * Tests LAN messaging at three levels: the /lan routes mounted alone with withModule, the app's
 * /api routes through withApi, and the real sockets the running app opens on loopback. The
 * password and the inbox live on App.instance, so a password set through /api/lan/password governs
 * the next /lan/message call against a freshly mounted lanRoutes. Discovery is checked over UDP:
 * the app's responder must answer a probe, and scan must gather the replies from targets named in
 * a system property.
 */
package com.mellelio.android.server

import android.app.Notification
import android.app.NotificationManager
import com.mellelio.android.App
import com.mellelio.android.device.LanDiscovery
import com.mellelio.android.withApi
import com.mellelio.android.withModule
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LanTest {
    private suspend fun ApplicationTestBuilder.postJson(path: String, body: String): HttpResponse =
        client.post(path) { contentType(ContentType.Application.Json); setBody(body) }

    /**
     * Mounts only lanRoutes over the App's server and posts one message. Status and body are
     * captured in a local var set inside the block and returned once withModule finishes.
     */
    private fun lanMessage(body: String): Pair<Int, String> {
        var out = 0 to ""
        withModule({ lanRoutes(App.instance.server) }) {
            val r = postJson("/lan/message", body)
            out = r.status.value to r.bodyAsText()
        }
        return out
    }

    @Test
    fun passwordGuardsTheLanServerAndAcceptedMessagesReachTheInbox() {
        // With no password set yet, every message is refused with 403. Once a password is set, a
        // wrong one gets 401 and blank text gets 400.
        assertEquals(403, lanMessage("""{"password":"","text":"hi"}""").first)
        // The password is sent with surrounding spaces but later matches s3cret, so the stored
        // value is trimmed.
        withApi { postJson("/api/lan/password", """{"password":" s3cret "}""") }
        assertEquals(401, lanMessage("""{"password":"wrong","text":"hi"}""").first)
        assertEquals(400, lanMessage("""{"password":"s3cret","text":"   "}""").first)
        assertEquals(200, lanMessage("""{"password":"s3cret","text":"你好","from":"pc"}""").first)
        val nm = App.instance.getSystemService(NotificationManager::class.java)
        // An accepted message also posts a notification whose title names the sender taken from
        // the from field.
        assertTrue(shadowOf(nm).allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "来自 pc 的消息" })
        // This message has no from field, so it is stored under the default sender 局域网, which is
        // checked below.
        lanMessage("""{"password":"s3cret","text":"second"}""")
        withApi {
            val self = JSONObject(client.get("/api/lan/self").bodyAsText())
            assertTrue(self.getBoolean("password_set"))
            val all = JSONObject(client.get("/api/lan/inbox").bodyAsText()).getJSONArray("entries")
            assertEquals(2, all.length())
            assertEquals("pc", all.getJSONObject(0).getString("from"))
            assertEquals("局域网", all.getJSONObject(1).getString("from"))
            // since is exclusive: asking from the first entry's seq returns only the later entry.
            val since = all.getJSONObject(0).getLong("seq")
            val newer = JSONObject(client.get("/api/lan/inbox?since=$since").bodyAsText()).getJSONArray("entries")
            assertEquals("second", newer.getJSONObject(0).getString("text"))
            assertEquals(1, newer.length())
        }
        withModule({ lanRoutes(App.instance.server) }) {
            val info = JSONObject(client.get("/lan/info").bodyAsText())
            assertTrue(info.getBoolean("requires_password"))
            // /lan/info tells a peer the port, 8732, and that a password is needed, before it
            // sends anything.
            assertEquals(8732, info.getInt("port"))
        }
    }

    /** Over the app's real ports, whichever App of this test process holds them. */
    private fun http(path: String, body: String? = null): String {
        // The app's listeners on 8731 may still be starting, so any IOException is retried every
        // 200 ms for up to 15 seconds. After the deadline the IOException propagates, and any
        // other exception propagates at once.
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            try {
                return com.mellelio.android.http("http://127.0.0.1:8731$path", body)
            } catch (e: java.io.IOException) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(200)
            }
        }
    }

    @Test
    fun sendDeliversToTheLanServerAndRemembersThePairing() {
        // The real server sends to the LAN server of the same process, so sender and receiver
        // share one inbox. Counts are therefore measured relative to before.
        http("/api/lan/password", """{"password":"pw"}""")
        val before = JSONObject(http("/api/lan/inbox")).getJSONArray("entries").length()
        val first = JSONObject(http("/api/lan/send", """{"host":"127.0.0.1","password":"pw","text":"ping"}"""))
        assertTrue(first.toString(), first.getBoolean("ok"))
        // No password this time: the one remembered at pairing is used.
        val second = JSONObject(http("/api/lan/send", """{"host":"127.0.0.1","text":"pong"}"""))
        assertTrue(second.toString(), second.getBoolean("ok"))
        val entries = JSONObject(http("/api/lan/inbox")).getJSONArray("entries")
        assertEquals(before + 2, entries.length())
        assertEquals("pong", entries.getJSONObject(entries.length() - 1).getString("text"))
        // A wrong explicit password takes precedence over the remembered one, and the peer's 401
        // shows up in the error text.
        val wrong = JSONObject(http("/api/lan/send", """{"host":"127.0.0.1","password":"nope","text":"x"}"""))
        assertTrue(wrong.getString("error").contains("401"))
    }

    @Test
    fun responderAnswersAProbeAndScanCollectsAPeer() {
        // The probe is JSON with t set to mellelio?. The reply must carry t mellelio!, the app's
        // own id, its HTTP port and a non-blank name.
        LanDiscovery.start(App.instance)
        DatagramSocket().use { s ->
            s.soTimeout = 3000
            val probe = """{"t":"mellelio?","v":1}""".toByteArray()
            var reply: JSONObject? = null
            // The responder may not be listening yet, so the probe is resent up to ten times, each
            // attempt waiting three seconds for a reply.
            for (attempt in 1..10) {
                s.send(DatagramPacket(probe, probe.size, InetAddress.getLoopbackAddress(), LanDiscovery.UDP_PORT))
                val buf = ByteArray(2048)
                val p = DatagramPacket(buf, buf.size)
                try { s.receive(p) } catch (_: SocketTimeoutException) { continue }
                reply = JSONObject(String(p.data, 0, p.length)); break
            }
            assertEquals("mellelio!", reply!!.getString("t"))
            assertEquals(LanDiscovery.selfIdValue(), reply.getString("id"))
            assertEquals(LanDiscovery.HTTP_PORT, reply.getInt("port"))
            assertTrue(reply.getString("name").isNotBlank())
        }
        // A peer on another loopback port answers the probe with its own id.
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { peer ->
            val t = Thread {
                val buf = ByteArray(2048)
                val p = DatagramPacket(buf, buf.size)
                peer.receive(p)
                // The fake peer answers only a well-formed probe, and replies to the sender's
                // address and port, which belong to the scanning socket.
                if (JSONObject(String(p.data, 0, p.length)).optString("t") == "mellelio?") {
                    val out = """{"t":"mellelio!","id":"peer-1","name":"Peer","platform":"pc","port":9000}""".toByteArray()
                    peer.send(DatagramPacket(out, out.size, p.address, p.port))
                }
            }.apply { start() }
            // scan reads its targets from this system property. The property is pointed at the
            // fake peer for one scan and then restored.
            val old = System.getProperty(LanDiscovery.TARGETS_PROPERTY)
            System.setProperty(LanDiscovery.TARGETS_PROPERTY, "127.0.0.1:${peer.localPort}")
            val peers = try { LanDiscovery.scan(1500) } finally { System.setProperty(LanDiscovery.TARGETS_PROPERTY, old) }
            // The join waits at most two seconds. Closing the socket when use ends makes a
            // still-blocked receive throw, so the thread cannot outlive the test.
            t.join(2000)
            assertEquals(listOf("peer-1"), peers.map { it.id })
            assertEquals(9000, peers[0].port)
            // The host comes from the reply's source address, because the peer's JSON carries no
            // host field.
            assertEquals("127.0.0.1", peers[0].host)
        }
    }
}
