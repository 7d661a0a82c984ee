package org.allelor.app.host

import android.content.Context
import com.allelor.capture.AccessState
import com.allelor.capture.CaptureGateway
import com.allelor.capture.CaptureStatus
import com.allelor.capture.ConnectionState
import com.allelor.capture.NotifyEvent
import com.allelor.capture.NotifyEventSink
import com.allelor.capture.android.NotificationAccessHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.allelor.app.data.RepositoryProvider

/**
 * 把 core-capture 的 [CaptureGateway] 状态汇入 UI 层的持久化状态源.
 *
 * 本 bridge 安装一个 NotifyEventSink, 每次 onStatus 回流时写入
 * settings 表(key = capture_state, JSON 序列化).
 *
 * 设计红线: 我们从不把事件的正文写入这里 -- 仅镜像结构化状态与最近事件时间.
 */
object CaptureStatusBridge {

    private const val SINK_ID = "ui-capture-status"
    /**
     * Ensures the sink is registered only on the first install call; later calls only refresh.
     */
    private var installed = false
    @OptIn(ExperimentalCoroutinesApi::class)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    /** 装一个长期存活的状态镜像 sink; 重复调用只刷新一次状态. */
    fun install(context: Context) {
        // The long-lived sink captures the application context, so a passed-in Activity is not
        // retained.
        val app = context.applicationContext
        if (!installed) {
            CaptureGateway.installSink(object : NotifyEventSink {
                override val id: String = SINK_ID
                override fun onEvent(event: NotifyEvent) {
                    // 镜像不缓存正文.
                }
                override fun onStatus(status: CaptureStatus) {
                    // 把运行期系统态与权限态合流回写.
                    publish(app, status)
                }
            })
            installed = true
        }
        // 每次调用都立刻写一次当前快照(避免 UI 等不到下一个状态回调).
        refresh(app)
    }

    /** 手动刷新一次状态(例如授权页返回后). */
    fun refresh(context: Context) {
        publish(context.applicationContext, CaptureGateway.status())
    }

    private fun publish(context: Context, s: CaptureStatus) {
        // When the gateway reports UNKNOWN, the helper is asked directly so the stored access
        // state is concrete.
        val access = if (s.access == AccessState.UNKNOWN) {
            NotificationAccessHelper.accessState(context)
        } else {
            s.access
        }
        val json = JSONObject().apply {
            put("access", access.name)
            put("connection", s.connection.name)
            // "connected" needs both granted access and a connected service; "service_bound"
            // reflects the connection alone.
            put("connected", access == AccessState.GRANTED && s.connection == ConnectionState.CONNECTED)
            put("service_bound", s.connection == ConnectionState.CONNECTED)
            put("capturing", s.isCapturing)
            // A null detail is stored as an empty string, while a null last event time omits its
            // key entirely.
            put("detail", s.detail ?: "")
            s.lastEventAtMs?.let { put("last_event_at_ms", it) }
        }.toString()
        // The write runs on IO, one at a time in publish order, so an older snapshot never lands
        // after a newer one. Repository failures are swallowed so a status callback never throws.
        scope.launch {
            runCatching { RepositoryProvider.current.settings.put("capture_state", json) }
        }
    }
}
