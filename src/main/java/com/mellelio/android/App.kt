/*
 * Creates the app-wide components once per process in onCreate and exposes them to the rest of the
 * app through the static instance. Storage, the schedule list and the memory store are built first
 * because AgentRuntime and ApiServer take them as constructor arguments, so the order of these
 * assignments matters. After wiring, scheduled alarms are re-armed, the API server and call
 * controller start, and LAN discovery is started with any failure swallowed. Activities read these
 * fields through App.instance, so they are only usable after onCreate has run.
 */
package com.mellelio.android

import android.app.Application
import com.mellelio.android.agent.AgentRuntime
import com.mellelio.android.device.CallController
import com.mellelio.android.device.LanDiscovery
import com.mellelio.android.device.ScheduleAlarmScheduler
import com.mellelio.android.device.ScreenCapture
import com.mellelio.android.device.Speaker
import com.mellelio.android.device.TaskNotifier
import com.mellelio.android.fs.MemoryStore
import com.mellelio.android.fs.Storage
import com.mellelio.android.server.ApiServer
import com.mellelio.android.server.JsonListStore

class App : Application() {

    lateinit var storage: Storage
    lateinit var capture: ScreenCapture
    lateinit var agent: AgentRuntime
    lateinit var server: ApiServer
    lateinit var notifier: TaskNotifier
    lateinit var speaker: Speaker
    lateinit var calls: CallController
    lateinit var schedule: JsonListStore
    lateinit var memory: MemoryStore

    /** 主界面是否在前台 */
    @Volatile var uiVisible: Boolean = false

    override fun onCreate() {
        super.onCreate()
        // Assigned before any component is constructed, so App.instance is already set while the
        // fields below are being filled in.
        instance = this
        storage = Storage(this)
        schedule = JsonListStore(filesDir, "schedule.json")
        memory = MemoryStore(filesDir)
        capture = ScreenCapture(this)
        notifier = TaskNotifier(this)
        speaker = Speaker(this)
        calls = CallController(this)
        agent = AgentRuntime(this, storage, capture, memory)
        server = ApiServer(this, agent, storage, capture, speaker, schedule, memory)
        // 启动时重新预置计划任务
        if (this::schedule.isInitialized) ScheduleAlarmScheduler.reschedule(this)
        server.start()
        calls.start()
        // 局域网自动发现，失败时忽略
        runCatching { LanDiscovery.start(this) }
    }

    companion object {
        lateinit var instance: App
            private set
    }
}
