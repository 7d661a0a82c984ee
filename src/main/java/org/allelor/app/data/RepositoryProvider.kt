package org.allelor.app.data

/**
 * 全局 Repository 入口，由宿主在启动时装配。
 */
object RepositoryProvider {
    @Volatile private var repository: Repository? = null

    /** 当前 Repository；未装配时读取抛 IllegalStateException。 */
    var current: Repository
        get() = checkNotNull(repository) {
            "RepositoryProvider 尚未装配：宿主应在 NotifyZenApp.onCreate 里设置 StoreRepository"
        }
        set(value) { repository = value }

    /** repository 是否已装配。 */
    val installed: Boolean get() = repository != null

    /** 当前 Repository 为 DemoAdapter 时返回它，否则为 null。 */
    val demo: DemoAdapter? get() = repository as? DemoAdapter
}
