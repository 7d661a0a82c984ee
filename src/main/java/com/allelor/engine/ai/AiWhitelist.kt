/*
 * Classifies a notification-style text by testing it against one regex per scenario category, in a
 * fixed priority order. judge stops at the first category whose pattern occurs anywhere in the
 * text. It then records the matched substring and whether the marketing regex also occurs, and
 * callers read Verdict.allows for the decision.
 */
package com.allelor.engine.ai

/**
 * 白名单:文本命中下面某一类的真实场景特征,才允许放行。命中营销特征
 * 一票否决。
 */
object AiWhitelist {

    /**
     * Priority comes from the order of RULES, not from the order of these constants.
     */
    enum class Category(val code: String, val label: String) {
        TRIP("trip", "行程与服务进度"),
        MONEY("money", "交易与资金"),
        HEALTH("health", "健康与医疗"),
        GOV("gov", "政务与保障"),
        DEVICE("device", "系统与设备提示"),
        WEATHER("weather", "天气与预警")
    }

    data class Verdict(
        val category: Category?,
        val hit: String,
        val vetoedByMarketing: Boolean
    ) {
        /**
         * With no category hit the verdict never allows, and a veto only matters after a hit.
         */
        val allows: Boolean get() = category != null && !vetoedByMarketing
    }

    /** 按 RULES 顺序返回第一个命中的类别;全无命中时返回空判定 */
    fun judge(scoringText: String?): Verdict {
        // Null and empty input skip all regex work and return the shared empty verdict.
        if (scoringText.isNullOrEmpty()) return NO_VERDICT
        for ((category, regex) in RULES) {
            val m = regex.find(scoringText) ?: continue
            // Marketing is scanned over the whole text, so "支付成功，领红包" hits MONEY but is vetoed.
            // Single-character words such as 省 or 赢 veto wherever they appear.
            val vetoed = MARKETING.containsMatchIn(scoringText)
            return Verdict(category, m.value, vetoed)
        }
        return NO_VERDICT
    }

    private val NO_VERDICT = Verdict(null, "", false)

    /** 顺序即优先级:先命中的类别生效 */
    private val RULES: List<Pair<Category, Regex>> = listOf(
        Category.TRIP to Regex(
            buildString {
                // The class [^，。;；] keeps each gap within one clause. For example, "距离您还有3站"
                // matches, while a full-width comma between the parts breaks the match.
                append("(距离[^，。;；]{0,12}\\d{1,4}\\s*站)")
                append("|(\\d{1,3}\\s*站(后|到达|之内|以内)?)")
                append("|(到站|进站|检票|候车|站台|终点站|末班车|发车时间)")
                append("|(登机口|登机牌|值机|航班(动态|提醒|延误|取消|变更))")
                append("|(购票提醒|车票|改签|退票|候补|发车|运行图调整)")
                // Digits must sit directly before 次/路/线, so "公交58路" and "列车G123次" match this
                // alternative and "地铁2号线" does not.
                append("|((公交|地铁|高铁|列车|动车|车次)\\s*[A-Z]?\\d{1,4}(次|路|线))")
                append("|(实时公交|公交闹钟|公交到站|地铁到站)")
                append("|(快递|包裹|派件|派送|驿站|快递柜)[^，。;；]{0,10}(已到达|已到站|已放|待取|已签收|取件|到门口)")
                append("|(取件码|请取件|已签收|待取件)")
                append("|((外卖|骑手|配送)[^，。;；]{0,10}(进度|已送达|即将送达|已取餐|正在配送|预计|超时))")
                append("|((预约|取号|排队)[^，。;；]{0,10}(成功|进度|提醒|前方|号))")
                append("|(前方[^，。;；]{0,8}(人|位))")
            }
        ),
        Category.MONEY to Regex(
            buildString {
                append("(支付成功|付款成功|扣款成功|扣款提醒|转账成功|收款到账|退款到账)")
                append("|(账单(已出|出账|生成|金额|还款))")
                append("|(还款(成功|提醒|日|完成)|自动扣费)")
                append("|(验证码|校验码|动态码|一次性(密码|验证码))")
                append("|(到账[^，。;；]{0,6}(元|笔))")
            }
        ),
        Category.HEALTH to Regex(
            buildString {
                append("(睡眠报告|睡眠质量|睡眠时长|心率|血氧|血压值|血压测量)")
                // Step counts need at least two digits, so "8000步" counts and "5步" does not.
                append("|(\\d{2,6}\\s*步)|(步数)")
                append("|(体检报告|用药提醒|该服药|挂号成功|就诊提醒|门诊)")
            }
        ),
        Category.GOV to Regex(
            buildString {
                append("((医保|社保|公积金)[^，。;；]{0,10}(缴费成功|缴费到账|已到账|余额|报销|参保|转移))")
                append("|(缴费成功|报名成功|录取通知|证件办理|预约办理|办证进度|审核通过)")
            }
        ),
        Category.DEVICE to Regex(
            buildString {
                // "电量仅剩15%" hits DEVICE here, but 仅剩 is also a marketing word, so that text is
                // vetoed.
                append("((电量|电池)[^，。;；]{0,6}(低|不足|\\d{1,3}\\s*%))")
                append("|(低电量|已充满|充电完成)")
                append("|((充电|快充)[^，。;；]{0,6}(速度|状态|中|已完成|异常))")
                append("|(存储空间(不足|已满|告急)|空间不足)")
                append("|((流量|套餐)[^，。;；]{0,6}(剩余|不足|已用|用完|超额|使用情况|预警))")
                append("|(系统更新|系统升级|可用更新|安全补丁)")
                append("|(权限(请求|变更|已开启|已关闭|被修改))")
                append("|((网络|WLAN|Wi-?Fi)[^，。;；]{0,8}(断开|不可用|异常|连接|错误))")
                append("|(已断开|已连接|SIM卡?[^，。;；]{0,6}(未插入|无效|异常))")
                append("|(输入法)")
            }
        ),
        Category.WEATHER to Regex(
            buildString {
                // This append and the next form one alternative: a hazard, up to eight characters,
                // then a level, as in "暴雨橙色预警".
                append("((台风|暴雨|寒潮|高温|大风|雷电|暴雪|大雾|沙尘|冰雹|道路结冰|霾)")
                append("[^，。;；]{0,8}(预警|橙色|红色|黄色|蓝色))")
                append("|(预警信号|预警解除|停课|停工|停产|封路|限行|疏散|气象台)")
            }
        )
    )

    /** 营销特征一票否决:命中任何一条,不论真实场景特征多强 */
    private val MARKETING = Regex(
        "(券|立减|折扣|限时|仅剩|抽奖|红包|会员|PLUS|特惠|特价|白菜价|包邮|返现|" +
            "积分|神券|补贴|低价|降价|新品|免费|秒杀|抢购|开抢|满减|签到|赢|大奖|福利|" +
            "礼包|优惠|元起|省|囤|下单|折扣价)"
    )

    /**
     * Codes come out in priority order, one per RULES entry.
     */
    fun categoryCodes(): List<String> = RULES.map { it.first.code }
}
