/*
 * Lets Android devices find each other on the local network and exchange text. start saves a
 * random id and runs a daemon thread that only answers JSON "mellelio?" probes on UDP 47823,
 * replying with "mellelio!" plus the id, model name, platform and HTTP port. scan sends the probe
 * either to broadcast addresses or to hosts listed in a system property, collects replies until a
 * deadline and returns the peers. pair stores a password per host in shared preferences, and send
 * POSTs that password with the text to the peer's /lan/message endpoint.
 */
package com.mellelio.android.device

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Android 端的听与说：
 *
 *  说 —— scan()：广播 UDP 问询，在 timeoutMs 内收集回复即“谁在”。无常驻服务。
 *
 *  听 —— start()：起一个后台线程，监听 UDP 47823，只应答 "mellelio?" 问询（绝不主动广播）。
 *
 * 配对 = 存下对方的密码；推送 = POST 对方 /lan/message（局域网直连）。
 */
object LanDiscovery {

    private const val TAG = "LanDiscovery"
    const val UDP_PORT = 47823
    const val HTTP_PORT = 8732
    private val prefs: SharedPreferences? = null

    // ---- 听：被动应答 ----
    @Volatile private var responder: DatagramSocket? = null
    @Volatile private var selfId: String = ""

    /** 幂等。在后台线程应答局域网内的问询。 */
    fun start(ctx: Context) {
        // Returns early once the listening socket is bound, so repeated calls keep one responder
        // thread.
        if (responder != null) return
        val sp = ctx.getSharedPreferences("mellelio", Context.MODE_PRIVATE)
        // The id is generated once and saved, so the device keeps the same identity across
        // restarts and scan can recognise and skip its own reply.
        var id = sp.getString("lan_id", null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            sp.edit().putString("lan_id", id).apply()
        }
        selfId = id
        Thread {
            try {
                val sock = DatagramSocket(UDP_PORT)
                sock.broadcast = true
                responder = sock
                val buf = ByteArray(2048)
                while (true) {
                    val pkt = DatagramPacket(buf, buf.size)
                    sock.receive(pkt) // 只应答 "mellelio?" 问询 —— 绝不主动广播
                    val q = String(pkt.data, 0, pkt.length, Charsets.UTF_8)
                    // Packets that are not JSON, or whose "t" is not the probe, are ignored and
                    // get no reply.
                    val o = runCatching { JSONObject(q) }.getOrNull() ?: continue
                    if (o.optString("t") != "mellelio?") continue
                    val out = JSONObject()
                        .put("t", "mellelio!").put("v", 1)
                        .put("id", selfId).put("name", deviceName())
                        .put("platform", "android").put("port", HTTP_PORT)
                    val outBytes = out.toString().toByteArray(Charsets.UTF_8)
                    // The reply goes straight back to the sender's address and port, which is the
                    // temporary socket that scan is reading from.
                    sock.send(DatagramPacket(outBytes, outBytes.size, pkt.address, pkt.port))
                }
            } catch (e: Throwable) {
                // Any failure, including the port already being in use at bind time, ends the
                // thread after logging; otherwise the loop runs for the life of the process.
                Log.w(TAG, "responder stopped", e)
            }
        }.apply { isDaemon = true; name = "lan-responder" }.start()
    }

    private fun deviceName(): String {
        val m = Build.MODEL ?: "Android"
        return if (m.isBlank()) "Android" else m
    }

    // ---- 说：主动探测 ----
    data class Peer(val id: String, val name: String, val host: String, val platform: String, val port: Int)

    /**
     * Keyed by peer id, so a device that answers through several broadcast addresses appears once,
     * with its latest reply.
     */
    private val seen = ConcurrentHashMap<String, Peer>()

    /** 广播问询、收集 timeoutMs 内的回复。同步阻塞。 */
    fun scan(timeoutMs: Int = 1500): List<Peer> {
        seen.clear()
        val probe = "{\"t\":\"mellelio?\",\"v\":1}".toByteArray(Charsets.UTF_8)
        val fixed = fixedTargets()
        val targets = mutableListOf<InetAddress>()
        /**
         * Broadcasting is used only when no fixed targets are set; then the limited broadcast
         * address and every interface's directed broadcast address are probed.
         */
        if (fixed.isEmpty()) targets.add(InetAddress.getByName("255.255.255.255"))
        if (fixed.isEmpty()) try {
            for (ni in java.util.Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (ia in ni.interfaceAddresses) {
                    val b = ia.broadcast
                    if (b != null) targets.add(b)
                }
            }
        } catch (_: Throwable) {}

        val sock = runCatching { DatagramSocket().also { it.broadcast = true } }.getOrNull() ?: return emptyList()
        /**
         * The short receive timeout makes receive throw regularly, so the loop can check the
         * deadline again; with timeoutMs 1500 a scan may last up to about 1800 ms.
         */
        sock.soTimeout = 300
        for (t in targets) {
            runCatching { sock.send(DatagramPacket(probe, probe.size, t, UDP_PORT)) }
        }
        /**
         * Fixed targets carry their own port, so they are sent as socket addresses rather than to
         * UDP_PORT.
         */
        for (t in fixed) runCatching { sock.send(DatagramPacket(probe, probe.size, t)) }

        val end = System.currentTimeMillis() + timeoutMs
        val buf = ByteArray(2048)
        while (System.currentTimeMillis() < end) {
            val pkt = DatagramPacket(buf, buf.size)
            try {
                sock.receive(pkt)
            } catch (e: Throwable) {
                continue
            }
            val r = String(pkt.data, 0, pkt.length, Charsets.UTF_8)
            val o = runCatching { JSONObject(r) }.getOrNull() ?: continue
            if (o.optString("t") != "mellelio!") continue
            val pid = o.optString("id")
            // Replies without an id are dropped, and so is this device's own answer to its
            // broadcast.
            if (pid.isBlank() || pid == selfId) continue
            seen[pid] = Peer(pid, o.optString("name", "MelleLio"),
                pkt.address.hostAddress ?: "", o.optString("platform", "?"), o.optInt("port", HTTP_PORT))
        }
        runCatching { sock.close() }
        return seen.values.sortedBy { it.name }
    }

    /** 设置 mellelio.lan.targets（逗号分隔的 host[:port]）：scan 只向这些地址问询，代替广播。 */
    const val TARGETS_PROPERTY = "mellelio.lan.targets"

    private fun fixedTargets(): List<InetSocketAddress> =
        System.getProperty(TARGETS_PROPERTY).orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .map { InetSocketAddress(it.substringBefore(':'), it.substringAfter(':', "$UDP_PORT").toInt()) }

    // ---- 配对（= 记住对方密码） ----
    fun paired(ctx: Context, host: String): String? =
        ctx.getSharedPreferences("mellelio", Context.MODE_PRIVATE).getString("lan_pw_$host", null)

    /**
     * Passwords are keyed by the host string, so a later pair for the same host overwrites the
     * earlier one, and a peer reached at a new address has no password.
     */
    fun pair(ctx: Context, host: String, password: String) {
        ctx.getSharedPreferences("mellelio", Context.MODE_PRIVATE).edit().putString("lan_pw_$host", password).apply()
    }

    // ---- 推：局域网直连 POST 对方 ----
    /** 发送一条文字到对方。返回 null=成功，否则错误描述。 */
    fun send(host: String, port: Int, password: String, text: String, from: String): String? {
        return try {
            val url = URL("http://$host:$port/lan/message")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                // 必须有超时：否则遇到网络中断会无限阻塞。
                connectTimeout = 3000
                readTimeout = 8000
                setRequestProperty("Content-Type", "application/json")
            }
            val body = JSONObject().put("password", password).put("text", text).put("from", from)
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Any 2xx status counts as success and gives null; other statuses return a message,
            // and exceptions become the class name plus the exception message.
            if (code in 200..299) null else "HTTP $code（密码不对？）"
        } catch (e: Throwable) {
            "${e.javaClass.simpleName}: ${e.message}"
        }
    }

    fun selfName(ctx: Context): String = deviceName()
    fun selfIdValue(): String = selfId
}
