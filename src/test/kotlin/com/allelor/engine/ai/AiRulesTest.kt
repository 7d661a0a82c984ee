package com.allelor.engine.ai

import com.allelor.engine.ConditionBits
import com.allelor.engine.NotifyEvent
import com.allelor.engine.RuleMatch
import com.allelor.engine.model.Action
import com.allelor.engine.model.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AiRulesTest {
    private val vocab = AiVocab.load(listOf("<PAD>", "<UNK>", "<START>", "<NUM>", "sale", "券"))

    @Test fun tokenizerNormalisesSplitsAndEncodesToSixtyFourIds() {
        assertEquals(
            listOf("限", "时", "sale", "<NUM>", "元", "!", "a_b", "<NUM>", "."),
            AiTokenizer.tokenize("限时 ＳＡＬＥ 2,000.5元! a_b 7."),
        )
        assertEquals(listOf(4, 3, 5, 1, 0), AiTokenizer.encode("Sale 50 券 x", vocab).take(5))
        assertEquals(List(64) { 4 }, AiTokenizer.encode("sale ".repeat(100), vocab).toList())
        assertEquals("Hi\nbig", AiTokenizer.scoringText("Hi  ", "", "big"))
        assertEquals(3, AiTokenizer.effectiveChars("a1 限!🙂"))
    }

    @Test fun thresholdCapsAtEightHundredAndGradesByBand() {
        assertEquals(listOf(800, 500, 0), listOf(900, 500, -5).map(AiThreshold::effectiveOf))
        val s = AiSettings(threshold = 500, blockThreshold = 900, uncertainAction = 0, highAction = 1)
        assertEquals(
            listOf(AiActionGrade.DELIVER, AiActionGrade.MUTE, AiActionGrade.BLOCK),
            listOf(0.499f, 0.5f, 0.95f).map { AiPolicy.gradeOf(it, s) },
        )
        // a block threshold under the tier threshold, or a threshold over 800, can't leave a gap
        assertEquals(AiActionGrade.MUTE, AiPolicy.gradeOf(0.81f, AiSettings(threshold = 1000, blockThreshold = 300, highAction = 0)))
        assertEquals(AiActionGrade.DELIVER, AiPolicy.gradeOf(0.79f, AiSettings(threshold = 1000)))
    }

    @Test fun gateKeepsProtectedChatMediaRuledAndWhitelistedNotificationsFromTheModel() {
        val s = AiSettings()
        fun gate(e: NotifyEvent, settings: AiSettings = s, matches: List<RuleMatch> = emptyList()) =
            AiPolicy.gateReason(e, matches, settings)
        val ad = event("限时特价", "领券")
        assertNull(gate(ad))
        assertEquals(AiReasons.DISABLED, gate(ad, AiSettings(enabled = false)))
        assertEquals("ml_model_missing", AiPolicy.gateReason(ad, emptyList(), AiSettings(enabled = false), "ml_model_missing"))
        assertEquals(AiReasons.HARD_PROTECT, gate(ad.copy(category = "call")))
        assertEquals(AiReasons.HARD_PROTECT, gate(ad.copy(clearable = false)))
        assertEquals(AiReasons.TYPE_CHAT, gate(ad.copy(packageName = "com.tencent.mm"), AiSettings(excludeChat = false)))
        assertEquals(AiReasons.TYPE_CHAT, gate(ad.copy(category = "msg")))
        assertNull(gate(ad.copy(category = "msg"), AiSettings(excludeChat = false)))
        assertEquals(AiReasons.TYPE_MEDIA, gate(ad.copy(notificationType = "TYPE_MEDIA")))
        assertEquals(AiReasons.USER_NO_ACTION, gate(ad, matches = listOf(match())))
        assertEquals(AiReasons.USER_RULE, gate(ad, matches = listOf(match(Action(type = 0)))))
        assertNull(gate(ad, matches = listOf(match(Action(type = 1)))))
        val parcel = event("快递", "您的包裹已到达驿站，请取件")
        assertEquals(AiReasons.WHITELIST_TEXT, gate(parcel))
        assertNull(gate(parcel, AiSettings(whitelistEnabled = false)))
    }

    @Test fun whitelistNeedsARealSceneWithoutMarketingAndChatGuardSpotsConversations() {
        assertEquals(AiWhitelist.Category.MONEY, AiWhitelist.judge("验证码 123456，5分钟内有效").category)
        assertTrue(AiWhitelist.judge("验证码 123456，5分钟内有效").allows)
        val vetoed = AiWhitelist.judge("支付成功，送你一张优惠券")
        assertEquals(listOf(AiWhitelist.Category.MONEY, false), listOf(vetoed.category, vetoed.allows))
        assertFalse(AiWhitelist.judge("hello").allows)

        assertTrue(AiChatGuard.looksLikeConversation(event("群聊", "[3条]张三: 明天见")))
        assertTrue(AiChatGuard.looksLikeConversation(event("项目组", "@所有人 开会")))
        assertTrue(AiChatGuard.looksLikeConversation(event("张三", "[图片]")))
        assertFalse(AiChatGuard.looksLikeConversation(event("美团外卖", "[图片]")))
        assertFalse(AiChatGuard.looksLikeConversation(event("张三", "明天见")))
    }

    @Test fun scorerCachesPerPackageCountsOnlyConsecutiveTimeoutsAndRejectsBadScores() {
        var calls = 0
        var result = 0.5f
        var took = 0L
        var now = 0L
        val scorer = AiScorer(vocab, { calls++; now += took; result }, 1L, clockNanos = { now })
        fun score(text: String, pkg: String = "p") = scorer.scoreText(pkg, text)

        assertEquals(AiScorer.Outcome(0.5f), score("sale one"))
        assertEquals(AiScorer.Outcome(0.5f, cached = true), score("sale one"))
        score("sale one", "q")
        assertEquals(2, calls)
        assertEquals("ml_empty_content", score("ab!").reason)
        result = 1.5f
        assertEquals("ml_score_unavailable", score("sale two").reason)
        assertEquals("ml_score_unavailable", score("sale two").reason) // a rejected score is not cached
        assertEquals(4, calls)

        result = 0.2f
        took = 60_000_000L
        repeat(2) { assertEquals("ml_timeout", score("slow $it x").reason) }
        took = 0L
        score("fast one")
        took = 60_000_000L
        repeat(2) { score("slow again $it") }
        assertNull(scorer.unavailableReason)
        score("slow third")
        assertEquals("ml_timeout", scorer.unavailableReason)
        assertEquals("ml_timeout", score("sale one").reason)
        scorer.release()
        took = 0L
        assertEquals(AiScorer.Outcome(0.2f), score("sale one"))

        val lru = AiScoreCache(capacity = 2)
        lru.put("p", "a", 0.1f)
        lru.put("p", "b", 0.2f)
        lru.get("p", "a")
        lru.put("p", "c", 0.3f)
        assertEquals(listOf(0.1f, null, 0.3f), listOf("a", "b", "c").map { lru.get("p", it) })
    }

    private fun event(title: String, text: String) =
        NotifyEvent(seq = 1, receivedAtMs = 0, postTimeMs = 0, key = "k", packageName = "com.example.shop", title = title, text = text)

    private fun match(vararg actions: Action) = RuleMatch(Rule(id = 1, description = "r"), actions.toList(), ConditionBits.ALL)
}
