/*
 * Adapts a RuleEngine to the RuleEnginePort seam. It translates capture events into engine events
 * and turns engine FilterDecisions back into capture EngineDecisions. Each evaluate builds an
 * EvalContext and fetches the AI runtime again, so a runtime that appears or goes away takes
 * effect on the next event. The companion holds the mapping functions, which use no instance
 * state. The port itself holds no mutable state, and reload passes straight through to the engine.
 */
package com.allelor.capture.bridge

import com.allelor.capture.NotifyEvent
import com.allelor.capture.ai.AiRuntimeHost
import com.allelor.capture.exec.ConditionBits
import com.allelor.capture.exec.EngineDecision
import com.allelor.capture.exec.MachineLearningScore
import com.allelor.capture.exec.MatchedRule
import com.allelor.capture.exec.PlannedAction
import com.allelor.capture.exec.SuppressedAction
import com.allelor.engine.EvalContext
import com.allelor.engine.EventKind
import com.allelor.engine.FilterDecision
import com.allelor.engine.RuleEngine
import com.allelor.engine.ai.AiRuntime
import com.allelor.engine.model.Action
import com.allelor.engine.model.Webhook
import java.time.ZoneId
import com.allelor.engine.NotifyEvent as EngineEvent

/** [RuleEnginePort] backed by a [RuleEngine]. */
class EngineRuleEnginePort(
    private val engine: RuleEngine,
    private val contextProvider: ((NotifyEvent) -> EvalContext)? = null,
    private val aiRuntimeProvider: () -> AiRuntime? = { AiRuntimeHost.runtime() },
    private val deviceStateReader: () -> DeviceState = { DeviceState.DEFAULT },
) : RuleEnginePort {

    // These are fixed identity values reported through the port; version is a constant and is
    // separate from the engineVersion carried in each decision.
    override val id: String = "engine"
    override val version: String = "1.0.0"

    // The return type is non-null, so this port always yields a decision for the caller, even when
    // no rule matched.
    override fun evaluate(event: NotifyEvent): EngineDecision {
        // A contextProvider, when present, supplies the whole context, and deviceStateReader is
        // then never called.
        val ctx = contextProvider?.invoke(event) ?: eventContext(event, deviceStateReader())
        // aiRuntimeProvider is invoked on every call and may return null, which is handed to the
        // engine as is.
        return engine.evaluate(event.toEngineEvent(), ctx, aiRuntimeProvider())
            .toEngineDecision()
    }

    // The port caches nothing derived from the engine, so calls to evaluate after this use
    // whatever the engine reloaded.
    fun reload() {
        engine.reload()
    }

    // These functions touch no port fields, so they can be called without an instance, for example
    // to build a context outside evaluate.
    companion object {
        /**
         * EvalContext for one event, built from the event's post time, the system clock and
         * zone, and the given device state.
         */
        fun eventContext(
            event: NotifyEvent,
            state: DeviceState = DeviceState.DEFAULT,
        ): EvalContext = EvalContext.forEvent(
            eventTimeMs = event.postTimeMs,
            eventZoneOffsetMinutes = event.postTimeZoneOffsetMinutes,
            receiptMs = System.currentTimeMillis(),
            deviceZoneId = ZoneId.systemDefault(),
            screenOn = state.screenOn,
            charging = state.charging,
            pluggedTypeMask = state.pluggedTypeMask,
        )

        /**
         * Copies the capture event field by field into the engine's event type. kind is matched by
         * enum name, so valueOf throws IllegalArgumentException if the engine has no constant of
         * the same name. notificationType is passed as its name string. Ranking fields are null
         * when ranking is absent, and originalAppUID is rebuilt as an engine AppUnit.
         */
        fun NotifyEvent.toEngineEvent(): EngineEvent = EngineEvent(
            seq = seq,
            kind = EventKind.valueOf(kind.name),
            receivedAtMs = receivedAtMs,
            postTimeMs = postTimeMs,
            postTimeZoneOffsetMinutes = postTimeZoneOffsetMinutes,
            key = key,
            packageName = packageName,
            appLabel = appLabel,
            id = id,
            tag = tag,
            userId = userId,
            channelId = channelId,
            groupKey = groupKey,
            title = title,
            text = text,
            subText = subText,
            bigText = bigText,
            summaryText = summaryText,
            category = category,
            priority = priority,
            ongoing = ongoing,
            clearable = clearable,
            removalReason = removalReason,
            updateOfSeq = updateOfSeq,
            replayed = replayed,
            outOfOrder = outOfOrder,
            gapDetail = gapDetail,
            originalAppUID = originalAppUID?.let { com.allelor.engine.model.AppUnit(it.packageName, it.userId) },
            flags = flags,
            isGroupSummary = isGroupSummary,
            hasFullScreenIntent = hasFullScreenIntent,
            rank = ranking?.rank,
            importance = ranking?.importance,
            importanceExplanation = ranking?.importanceExplanation,
            lastAudiblyAlertedMillis = ranking?.lastAudiblyAlertedMillis,
            userSentiment = ranking?.userSentiment,
            isSelf = isSelf,
            captureSuppressed = captureSuppressed,
            notificationType = notificationType.name,
        )

        /**
         * Map the engine decision onto the capture seam, enriching each planned action with
         * the parameters of its [Action]. Each executed action maps 1:1 to its [Action] in its
         * rule's ordered set (keyed by rule + type), so parameters are resolved per individual
         * action (duplicate same-type actions within a rule correlate in order).
         */
        fun FilterDecision.toEngineDecision(): EngineDecision {
            // Each key is a (rule id, action type) pair that maps to a FIFO queue of that rule's
            // actions of that type, in rule order; removeFirstOrNull below consumes the queue, so
            // each Action pairs with at most one execution.
            val actionsIndex = HashMap<Pair<Long, Any>, ArrayDeque<Action>>()
            for (match in matches) {
                for (action in match.actions) {
                    // Rule ids are widened to Long on both sides so that keys built from executed
                    // entries compare equal, since a Pair of Int would not equal a Pair of Long. A
                    // repeated type within a rule appends to the same queue.
                    actionsIndex.getOrPut(match.rule.id.toLong() to action.type) { ArrayDeque() }
                        .addLast(action)
                }
            }
            // Pairing follows the order of executed. For example, if rule 7 has two actions of
            // type T with delays 100 and 500, the first T execution of rule 7 takes 100 and the
            // second takes 500. Once a queue is empty, or when no key matches, action is null.
            // Then the delay and all strings are null, notifyScreenOn is false and
            // triggerButtonNames is empty.
            val planned = executed.map { exec ->
                val action = actionsIndex[exec.ruleId.toLong() to exec.type]?.removeFirstOrNull()
                // The hide template's title and message fill both the hide fields and the notify
                // fields. Blank strings become null, so an empty template reads the same as a
                // missing one. webhookBody and webhookHeaders are passed unfiltered. Without an
                // action, webhookMethod falls back to POST and webhookDistinct to true.
                PlannedAction(
                    type = exec.type,
                    ruleId = exec.ruleId.toLong(),
                    domain = exec.domain,
                    source = exec.source,
                    executeAtMs = exec.executeAtMs,
                    actionDelayTime = action?.actionDelayTime,
                    hideTemplateTitle = action?.hideTemplate?.title?.takeIf { it.isNotBlank() },
                    hideTemplateText = action?.hideTemplate?.message?.takeIf { it.isNotBlank() },
                    soundUri = action?.soundUri?.takeIf { it.isNotBlank() },
                    notifyTitle = action?.hideTemplate?.title?.takeIf { it.isNotBlank() },
                    notifyText = action?.hideTemplate?.message?.takeIf { it.isNotBlank() },
                    notifyScreenOn = action?.notifyAction?.notifyScreenOn ?: false,
                    ttsTemplate = action?.ttsAction?.template?.takeIf { it.isNotBlank() },
                    ttsBypassDnd = action?.ttsAction?.bypassDND ?: false,
                    triggerButtonNames = action?.triggerButtonAction?.actionNames ?: emptyList(),
                    webhookUrl = action?.webhook?.url?.takeIf { it.isNotBlank() },
                    webhookBody = action?.webhook?.body,
                    webhookMethod = action?.webhook?.method ?: Webhook.METHOD_POST,
                    webhookHeaders = action?.webhook?.headers,
                    webhookDistinct = action?.webhook?.distinct ?: true,
                )
            }
            // Every executed action stays in actions whether or not its Action was found. Enums
            // flatten to their wire strings, matches keep only each rule's action types, and
            // suppressed entries and the machine-learning score are copied field for field.
            return EngineDecision(
                eventSeq = eventSeq,
                notificationKey = notificationKey,
                reason = reason.wireName,
                qaDecision = qaDecision.wire,
                actions = planned,
                hitRuleIds = hitRuleIds,
                evalLatencyUs = evalLatencyUs,
                evalMs = evalMs,
                engineVersion = engineVersion,
                matches = matches.map { m ->
                    MatchedRule(
                        ruleId = m.rule.id.toLong(),
                        actions = m.actions.map { it.type },
                        conditions = ConditionBits(
                            app = m.conditions.app,
                            text = m.conditions.text,
                            time = m.conditions.time,
                            week = m.conditions.week,
                            charge = m.conditions.charge,
                            screen = m.conditions.screen,
                        ),
                    )
                },
                suppressed = suppressed.map { s ->
                    SuppressedAction(type = s.type, ruleId = s.ruleId.toLong(), eliminatedBy = s.eliminatedBy)
                },
                machineLearning = MachineLearningScore(
                    score = machineLearning.score,
                    filtered = machineLearning.filtered,
                    modelVersion = machineLearning.modelVersion,
                    reason = machineLearning.reason,
                ),
                timeBase = timeBase.wire,
            )
        }
    }
}
