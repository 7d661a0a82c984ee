/*
 * Shows a fixed privacy statement screen. It inflates the view binding, makes the back control
 * close the activity, and fills the text view with a hardcoded multi-line string.
 */
package org.allelor.app.ui

import android.os.Bundle
import org.allelor.app.databinding.PagePrivacyBinding

/** 隐私说明：本地处理边界、权限范围、不联网。v1 不收集数据。 */
class PrivacyActivity : NfActivity() {

    private lateinit var binding: PagePrivacyBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PagePrivacyBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.privacyBack.setOnClickListener { finish() }
        // The raw string marks each line's start with a bar, and trimMargin removes the leading
        // whitespace up to and including that bar. The text therefore shows without the source
        // indentation, and lines holding only a bar become blank paragraph gaps.
        binding.privacyText.text = """
            |滤洲只做一件事：按你写的规则处理本机通知。
            |
            |通知内容与使用数据只存本机，v1 不收集、不上传；样本上传不在 v1。
            |诊断日志同理：只写在本机应用目录，v1 没有任何后台上传通道。
            |
            |采集范围
            |· 只读取通知的标题、正文、应用、时间等字段，用于匹配规则与生成命中记录。
            |· 排除应用的通知完全不读取、不记录。
            |
            |本地存储
            |· 规则、命中记录、设置全部保存在本机数据库。
            |· 命中记录按「记录保留」设置自动清理。
            |· 导出文件由你选择保存位置，默认不含通知正文之外的原数据。
            |
            |不联网
            |· 过滤、匹配、执行、记录、导出全部在本机完成，运行期没有出站请求。
            |· 唯一的网络用途是应用内更新：你点「检查更新」时读取固定域名的版本清单；
            |  可在设置里关闭后完全无网络活动。
            |
            |权限说明
            |· 通知使用权：读取通知并执行清除、静音、延后等动作。
            |· 通知权限：重投副本、恢复通知与朗读提醒。
            |
            |本地 AI（默认开启，可在设置关闭）
            |· 判断完全在本机完成；通知内容不上传、不联网。
            |· 反馈只存在本机，可随时在设置里删除。
            |· 关闭后不再有任何评分。
        """.trimMargin()
    }
}
