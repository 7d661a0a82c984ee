package org.allelor.app.data

/** Reference to [StoreRepository.ruleActionOf], used when building HitRecords. */
internal class ToHitRuleAction(private val repo: StoreRepository) : (Int) -> String? {
    /**
     * Asks the repository on every call; nothing is cached here.
     */
    override fun invoke(ruleId: Int): String? = repo.ruleActionOf(ruleId)
}
