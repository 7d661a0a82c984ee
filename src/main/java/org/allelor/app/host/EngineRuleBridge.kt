/*
 * Converts notification rules in both directions between the app's contract Rule and the engine's
 * Rule model. Export goes through toEngineRule, which picks the actions and then builds app, text,
 * time, week, charge and screen conditions from the rule's MatchRule. Import goes through
 * toAppRule, which maps the conditions back. Actions the app cannot represent, or lists of more
 * than one action, are stored as a JSON array in lockedActionsJson. On the next export
 * lockedActionsOf decodes that array again, so the engine gets the same actions back. Weekdays are
 * stored in ISO numbering on the app side and in Calendar numbering on the engine side.
 */
package org.allelor.app.host

import com.allelor.engine.ActionCodes
import com.allelor.engine.json.RuleJson
import com.allelor.engine.model.Action
import com.allelor.engine.model.AdvancedFilter
import com.allelor.engine.model.AdvancedNode
import com.allelor.engine.model.AppCondition
import com.allelor.engine.model.AppMatchMode
import com.allelor.engine.model.AppUnit
import com.allelor.engine.model.ChargeCondition
import com.allelor.engine.model.ChargeMask
import com.allelor.engine.model.ChargeState
import com.allelor.engine.model.ScreenCondition
import com.allelor.engine.model.ScreenState
import com.allelor.engine.model.TextCondition
import com.allelor.engine.model.TimeCondition
import com.allelor.engine.model.WeekCondition
import com.allelor.engine.model.Rule as EngineRule
import org.json.JSONArray
import org.allelor.app.contract.AdvancedTextNode
import org.allelor.app.contract.ChargeMasks
import org.allelor.app.contract.MatchRule
import org.allelor.app.contract.Rule
import org.allelor.app.contract.RuleParams
import org.allelor.app.contract.TextModes
import org.allelor.app.contract.TimeWindow

/**
 * 规则数据双向桥接：App 模型 [Rule] ↔ 引擎模型 [com.allelor.engine.model.Rule]。
 *
 * 只桥接 `intId≠null` 的 App 规则；引擎规则转回 App 时 id 经 [ruleIdOfInt] 加前缀。
 */
object EngineRuleBridge {

  /**
   * App 规则列表 → 引擎规则列表。无引擎动作（如 ALLOW）或 intId=null 的规则跳过。
   */
  fun toEngineRules(rules: List<Rule>): List<EngineRule> =
    rules.mapNotNull { toEngineRule(it) }

  /** 单条 [Rule]→引擎规则：无引擎动作或 intId=null→null。 */
  fun toEngineRule(rule: Rule): EngineRule? {
    // 有锁定的原始动作列表时：首个=主动作、其余=副动作；否则按 action 生成单动作。
    val locked = lockedActionsOf(rule)
    // The decoded locked list wins over the app action. If the list is missing or cannot be
    // decoded and the action is not BLOCK, MUTE or DEFER, the rule is not exported at all.
    val primary = locked?.firstOrNull()
      ?: engineActionOf(rule)
      ?: return null // 无动作，不入引擎
    val id = rule.intId ?: return null // 无稳定 id 不入引擎
    // The engine's disable flag is the inverse of enabled. Secondary actions exist only when there
    // is a locked list, so a plain app rule always exports exactly one action.
    return EngineRule(
      id,
      rule.name,
      !rule.enabled,
      1,
      rule.updatedAtMs,
      rule.priority,
      primary,
      locked?.drop(1) ?: emptyList(),
      appConditionOf(rule),
      textConditionOf(rule),
      timeConditionOf(rule.match.timeWindow),
      weekConditionOf(rule.match.timeWindow),
      chargeConditionOf(rule.match),
      screenConditionOf(rule.match),
    )
  }

  /**
   * 锁定的原始动作列表（首=主动作、余=副动作）；无锁定、JSON 无法解析或为空→null
   * （由 [engineActionOf] 回退单动作）。
   */
  private fun lockedActionsOf(rule: Rule): List<Action>? {
    val json = rule.lockedActionsJson ?: return null
    // Any failure makes the whole list null rather than a partial list: malformed JSON, an element
    // that is not an object, or decodeAction throwing. An empty array is also treated as null, so
    // callers fall back to the single mapped action.
    return runCatching {
      val arr = JSONArray(json)
      (0 until arr.length()).map { RuleJson.decodeAction(arr.getJSONObject(it)) }
    }.getOrNull()?.takeIf { it.isNotEmpty() }
  }

  /**
   * 锁定动作的展示标签（按顺序以「、」连接）；无锁定动作→null。
   */
  fun lockedActionLabel(rule: Rule): String? {
    // This uses the same decoding as toEngineRule, so the label matches what the engine receives.
    // For example, [DISMISS, MUTE] gives "清除通知、静音".
    val locked = lockedActionsOf(rule) ?: return null
    return locked.joinToString("、") { actionLabel(it.type) }
  }

  /** 动作码的中文标签；未列出的动作码交给 [ActionCodes.nameOf]。 */
  fun actionLabel(type: Int): String = when (type) {
    ActionCodes.LATER -> "稍后提醒"
    ActionCodes.DISMISS -> "清除通知"
    ActionCodes.MUTE -> "静音"
    ActionCodes.HIDE_CONTENT -> "隐藏通知内容"
    ActionCodes.CHANGE_SOUND -> "改通知声音"
    ActionCodes.NOTIFY -> "重新发出通知"
    else -> ActionCodes.nameOf(type)
  }

  /**
   * An unknown charge wire name becomes BOTH. The mask is ANDed with ChargeMask.ALL, which drops
   * any bits outside the known set.
   */
  private fun chargeConditionOf(match: MatchRule): ChargeCondition =
    ChargeCondition(
      type = ChargeState.fromWire(match.chargeType) ?: ChargeState.BOTH,
      typeMask = match.chargeMask and ChargeMask.ALL,
    )

  /**
   * An unknown or unparseable screen wire name becomes BOTH.
   */
  private fun screenConditionOf(match: MatchRule): ScreenCondition =
    ScreenCondition(ScreenState.fromWire(match.screenState) ?: ScreenState.BOTH)

  /** 预览用引擎规则：无 intId 时以 [PREVIEW_RULE_ID] 代替。 */
  fun toPreviewEngineRule(rule: Rule): EngineRule? =
    toEngineRule(rule) ?: toEngineRule(rule.copy(intId = PREVIEW_RULE_ID))
  /** 规则 id 取引擎 id（无→0）。 */
  fun idOf(rule: Rule): Int = rule.intId ?: 0

  /**
   * App 规则动作 → 引擎动作：BLOCK/MUTE/DEFER 各对应一个动作码，其余→null。
   */
  private fun engineActionOf(rule: Rule): Action? = when (rule.action) {
    "BLOCK" -> Action(type = ActionCodes.DISMISS)
    "MUTE" -> Action(type = ActionCodes.MUTE)
    "DEFER" -> if (rule.params.deferUntilEnd) {
      // Until-end deferral sends a fixed time of day instead of a delay, so the user's
      // deferMinutes is ignored in this branch.
      Action(type = ActionCodes.LATER, laterTimeOfDay = DEFER_UNTIL_END_MINUTE)
    } else {
      // A missing deferMinutes falls back to 1 minute, giving 60_000 ms; 15 minutes gives 900_000
      // ms. paramsOf divides by 60_000 on import to reverse this.
      Action(type = ActionCodes.LATER, actionDelayTime = (rule.params.deferMinutes ?: DEFAULT_DEFER_MINUTES) * 60_000L)
    }
    else -> null
  }

  /** App MatchRule → 引擎 CONDITION（packages 为空=全部应用；appExclude→NOT_CONTAINS）。 */
  private fun appConditionOf(rule: Rule): AppCondition {
    // Blank package names are removed before the mode is chosen. A list of only blanks therefore
    // becomes ALL_APPS, even when appExclude is set.
    val units = rule.match.packages.filter { it.isNotBlank() }.map { AppUnit(it) }
    return when {
      units.isEmpty() -> AppCondition(AppMatchMode.ALL_APPS)
      rule.match.appExclude -> AppCondition(AppMatchMode.NOT_CONTAINS, units)
      else -> AppCondition(AppMatchMode.CONTAINS, units)
    }
  }

  /**
   * App MatchRule → 引擎文本 CONDITION：type 直传（0-7，其余按 0）；关键词进 strArray，
   * 类型 5 用 strArray1/strArray2；类型 3 用 regex；类型 4 的节点转 advancedFilter。
   */
  private fun textConditionOf(rule: Rule): TextCondition {
    val m = rule.match
    val kw = m.keywords.filter { it.isNotBlank() }
    val nkw = m.notKeywords.filter { it.isNotBlank() }
    // The numeric codes 0 to 7 sent here are the same ones textOf reads back on import. Any
    // unrecognised text mode exports as 0, meaning no text condition.
    return when (m.effectiveTextType) {
      TextModes.DEFAULT -> TextCondition(0)
      TextModes.CONTAINS_ANY -> TextCondition(1, strArray = kw, ignoreCase = m.textIgnoreCase)
      TextModes.NOT_CONTAIN_ANY -> TextCondition(2, strArray = kw, ignoreCase = m.textIgnoreCase)
      // Regex mode is always sent as case-sensitive, whatever textIgnoreCase says.
      TextModes.REGEX -> TextCondition(3, regex = m.textRegex, ignoreCase = false)
      TextModes.ADVANCED -> {
        // Nodes are passed through without filtering. On import, textOf drops any node whose field
        // or regex is blank.
        val adv = AdvancedFilter(
          matchType = m.advancedMatchType,
          nodes = m.advancedNodes.map { AdvancedNode(it.field, it.regex) },
        )
        TextCondition(4, advancedFilter = adv)
      }
      // This mode is the only one that uses two lists: the wanted keywords go in strArray1 and the
      // excluded ones in strArray2.
      TextModes.CONTAIN_AND_NOT -> TextCondition(5, strArray1 = kw, strArray2 = nkw, ignoreCase = m.textIgnoreCase)
      TextModes.CONTAIN_ALL -> TextCondition(6, strArray = kw, ignoreCase = m.textIgnoreCase)
      TextModes.NOT_CONTAIN_ALL -> TextCondition(7, strArray = kw, ignoreCase = m.textIgnoreCase)
      else -> TextCondition(0)
    }
  }

  /** App [TimeWindow] → 引擎时间/周 CONDITION（起止相同或无法解析→无条件；days null→不限周）。 */
  private fun timeConditionOf(window: TimeWindow?): TimeCondition? {
    window ?: return null
    // If either end fails to parse, the whole time condition is dropped rather than kept
    // half-open. For example, "08:30" parses to 510.
    val start = minuteOfDay(window.start) ?: return null
    val end = minuteOfDay(window.end) ?: return null
    if (start == end) return null // 起止相同：不生成时间条件
    return TimeCondition(start, end)
  }

  private fun weekConditionOf(window: TimeWindow?): WeekCondition? {
    window ?: return null
    val days = window.days ?: return null // null = 不限星期 → 条件缺失
    // Values outside 1 to 7 are dropped and duplicates removed. For example, [1, 1, 9, 7] becomes
    // [1, 7], which maps to Calendar days [2, 1].
    val isoDays = days.filter { it in 1..7 }.distinct()
    if (isoDays.isEmpty()) return null
    return WeekCondition(isoDays.map { isoToCalendarDay(it) })
  }

  private fun minuteOfDay(hhmm: String): Int? {
    // Exactly one colon is required. " 8:05 " trims to minute 485, while "24:00", "8:60" and "8"
    // return null.
    val parts = hhmm.trim().split(':')
    if (parts.size != 2) return null
    val h = parts[0].toIntOrNull() ?: return null
    val m = parts[1].toIntOrNull() ?: return null
    if (h !in 0..23 || m !in 0..59) return null
    return h * 60 + m
  }

  /** ISO（1=Mon..7=Sun）→ Calendar 星期（1=Sun..7=Sat）。 */
  private fun isoToCalendarDay(iso: Int): Int = iso % 7 + 1

  // ——— 引擎 → App ———

  fun toAppRules(rules: List<EngineRule>): List<Rule> = rules.map { toAppRule(it) }

  /**
   * 引擎规则 → App [Rule]。多动作或含 App 无对应动作时，动作列表以 JSON 锁定在
   * lockedActionsJson 中；无动作的规则导入后停用。
   */
  fun toAppRule(rule: EngineRule): Rule {
    // Collects the reasons that force the imported rule to be disabled; the shown code adds only
    // the no-action case.
    val notes = ArrayList<String>()

    // 复合动作：多于一个动作，或含 App 无法表示的动作
    val effective = rule.effectiveActions
    // An explicit primary action is preferred over the first effective action. With no action at
    // all, the app action becomes NO_ACTION_PLACEHOLDER.
    val primaryAction = rule.action ?: effective.firstOrNull()
    val action = primaryAction?.let { actionNameOf(it.type) } ?: NO_ACTION_PLACEHOLDER
    // A single NOTIFY action counts as composite because appActionOf has no mapping for it. So
    // does DISMISS followed by MUTE, because it has two actions.
    val isCompositeAction = effective.size > 1 ||
      effective.any { a -> appActionOf(a) == null }
    if (effective.isEmpty()) {
      // 无动作：记入说明，规则停用
      notes += "无动作"
    }

    // For both CONTAINS and NOT_CONTAINS the package list is the same; only appExclude records
    // which of the two was used.
    val packages = when (rule.appCondition.matchMode) {
      AppMatchMode.ALL_APPS -> emptyList()
      AppMatchMode.CONTAINS,
      AppMatchMode.NOT_CONTAINS ->
        rule.appCondition.appUIDs.map { it.packageName }.filter { it.isNotBlank() }
    }
    val appExclude = rule.appCondition.matchMode ==
      AppMatchMode.NOT_CONTAINS

    val text = textOf(rule.textCondition)

    val chargeCondition = rule.chargeCondition
    val screenCondition = rule.screenCondition

    // 复合动作时锁定原始动作数组
    val actionsJson = if (isCompositeAction && effective.isNotEmpty()) actionsJsonOf(effective) else null

    // A blocking note takes precedence over the locked-action note, which takes precedence over
    // the plain import note. A rule with no actions never reaches the locked case, because
    // actionsJson needs a non-empty list.
    val exportNote = if (notes.isNotEmpty()) {
      "导入自 §6.7：" + notes.joinToString("、") + " 界面暂不支持，已停用"
    } else if (actionsJson != null) {
      "导入自 §6.7：" + effective.joinToString("、") { actionLabel(it.type) } + " 是引擎动作，界面只读（可整体停用）"
    } else {
      IMPORT_NOTE
    }

    // A missing or non-positive timestamp becomes the current time. The same value is used for
    // both the created and updated fields.
    val updatedAt = rule.lastModifyTime?.takeIf { it > 0 } ?: System.currentTimeMillis()
    val intId = rule.id
    // A rule imports as enabled only if the engine had not disabled it and no notes were added. A
    // charge mask of 0 is widened to ChargeMasks.ALL.
    return Rule(
      // 引擎规则 id 加前缀，与本地规则 id 区分
      id = ruleIdOfInt(intId),
      intId = intId, // 引擎 id
      name = rule.description,
      enabled = !rule.disable && notes.isEmpty(),
      action = action,
      lockedActionsJson = actionsJson,
      priority = rule.priority,
      match = MatchRule(
        packages = packages,
        appExclude = appExclude,
        keywords = text.keywords,
        notKeywords = text.notKeywords,
        timeWindow = timeWindowOf(rule),
        textType = text.type,
        textRegex = text.regex,
        textIgnoreCase = text.ignoreCase,
        advancedMatchType = text.advanceType,
        advancedNodes = text.advanceNodes,
        screenState = screenCondition?.state?.wireName ?: "SCREEN_STATE_BOTH",
        chargeType = chargeCondition?.type?.wireName ?: "CHARGE_STATE_BOTH",
        chargeMask = chargeCondition?.typeMask?.takeIf { it != 0 } ?: ChargeMasks.ALL,
      ),
      params = paramsOf(rule),
      note = exportNote,
      updatedAtMs = updatedAt,
      createdAtMs = updatedAt,
    )
  }

  /** 引擎规则 id → App 字符串 id。 */
  fun ruleIdOfInt(intId: Int): String = "r_$intId"

  /** 动作列表 → JSON 数组字符串。 */
  private fun actionsJsonOf(actions: List<Action>): String {
    // Encodes the actions in order. lockedActionsOf depends on this order, reading the first
    // element as the primary action.
    val arr = JSONArray()
    actions.forEach { arr.put(RuleJson.encodeAction(it)) }
    return arr.toString()
  }

  /** 动作码 → App 动作名；App 无对应时用 [ActionCodes.nameOf]。 */
  private fun actionNameOf(type: Int): String =
    appActionOf(Action(type = type)) ?: ActionCodes.nameOf(type)

  /**
   * 引擎动作 → App 动作名（BLOCK/MUTE/DEFER）；null 或无对应→null。
   */
  private fun appActionOf(action: Action?): String? =
    when (action?.type) {
      // Only these three codes have app names. Every other code makes the action composite and is
      // kept only through lockedActionsJson.
      ActionCodes.DISMISS -> "BLOCK"
      ActionCodes.MUTE -> "MUTE"
      ActionCodes.LATER -> "DEFER" // 稍后提醒
      else -> null
    }

  /**
   * 引擎文本 CONDITION 在 App 侧的字段集合。
   */
  private data class AppText(
    val type: Int,
    val keywords: List<String> = emptyList(),
    val notKeywords: List<String> = emptyList(),
    val regex: String? = null,
    val ignoreCase: Boolean = false,
    val advanceType: String = "ANY",
    val advanceNodes: List<AdvancedTextNode> = emptyList(),
  )

  /**
   * This mirrors textConditionOf: blank keywords are dropped, and any type outside 0 to 7 becomes
   * type 0.
   */
  private fun textOf(text: TextCondition): AppText = when (text.type) {
    0 -> AppText(0)
    1 -> AppText(1, keywords = text.strArray.filter { it.isNotBlank() }, ignoreCase = text.ignoreCase)
    2 -> AppText(2, keywords = text.strArray.filter { it.isNotBlank() }, ignoreCase = text.ignoreCase)
    3 -> AppText(3, regex = text.regex)
    4 -> {
      // A type-4 condition without a filter imports as match type ANY with no nodes.
      val adv = text.advancedFilter
      AppText(
        4, advanceType = adv?.matchType ?: "ANY",
        advanceNodes = adv?.nodes.orEmpty()
          .mapNotNull { n ->
            val f = n.field?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val r = n.regex?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            AdvancedTextNode(f, r)
          },
      )
    }
    5 -> AppText(
      5,
      keywords = text.strArray1.filter { it.isNotBlank() },
      notKeywords = text.strArray2.filter { it.isNotBlank() },
      ignoreCase = text.ignoreCase,
    )
    6 -> AppText(6, keywords = text.strArray.filter { it.isNotBlank() }, ignoreCase = text.ignoreCase)
    7 -> AppText(7, keywords = text.strArray.filter { it.isNotBlank() }, ignoreCase = text.ignoreCase)
    else -> AppText(0)
  }

  /** 引擎主动作 → App 稍后提醒参数（仅稍后提醒有参数：相对分钟 / 定时）。 */
  private fun paramsOf(rule: EngineRule): RuleParams {
    // Only rule.action is read, not effectiveActions. A rule whose actions appear only in the
    // effective list imports with empty params.
    val action = rule.action ?: return RuleParams()
    if (action.type != ActionCodes.LATER) return RuleParams() // 仅稍后提醒有参数，其余空
    // Any fixed time of day counts as defer-until-end. The actual time is discarded, and export
    // later sends DEFER_UNTIL_END_MINUTE instead.
    val untilEnd = action.laterTimeOfDay != null || !action.laterTimeOfDays.isNullOrEmpty()
    if (untilEnd) return RuleParams(deferUntilEnd = true)
    // Integer division truncates: 90_000 ms gives 1 minute. 30_000 ms gives 0, which is stored as
    // null, so export then uses the default.
    val minutes = (action.actionDelayTime / 60_000L).toInt()
    return RuleParams(deferMinutes = minutes.takeIf { it > 0 })
  }

  private fun timeWindowOf(rule: EngineRule): TimeWindow? {
    // Calendar days are mapped back to ISO. For example, Calendar [1, 2] becomes ISO [7, 1].
    val isoDays = rule.weekCondition?.days.orEmpty()
      .map { calendarToIsoDay(it) }
      .filter { it in 1..7 }
      .distinct()
    val tc = rule.timeCondition
    return when {
      // With no time range, or an all-day one, a window is produced only when weekdays exist, and
      // it spans 00:00 to 23:59.
      tc == null || tc.isAllDay -> if (isoDays.isNotEmpty()) TimeWindow(isoDays, "00:00", "23:59") else null
      else -> TimeWindow(
        days = isoDays,
        start = hhmm(tc.rangeStart),
        end = hhmm(tc.rangeEnd),
      )
    }
  }

  /**
   * For example, 510 gives "08:30". This assumes a value from 0 to 1439, as minuteOfDay produces.
   */
  private fun hhmm(minuteOfDay: Int): String {
    val h = minuteOfDay / 60
    val m = minuteOfDay % 60
    return "%02d:%02d".format(h, m)
  }

  /** Calendar 星期（1=Sun..7=Sat）→ ISO（1=Mon..7=Sun）。 */
  private fun calendarToIsoDay(calendarDay: Int): Int = if (calendarDay == 1) 7 else calendarDay - 1

  /**
   * Used by toPreviewEngineRule when a rule has no intId, so that an unsaved rule can still be
   * converted.
   */
  const val PREVIEW_RULE_ID = -1

  /**
   * Stored as the app action when an engine rule has no action; engineActionOf maps it to null.
   */
  private const val NO_ACTION_PLACEHOLDER = "ALLOW"
  private const val IMPORT_NOTE = "导入自 §6.7"
  /** deferUntilEnd 时的提醒时刻（当日分钟数）。 */
  private const val DEFER_UNTIL_END_MINUTE = 420
  /** 稍后提醒缺省分钟数。 */
  private const val DEFAULT_DEFER_MINUTES = 1
}
