/*
 * Adapts the repository's ruleActionOf lookup into a plain function from rule index to action.
 */
package org.allelor.app.data

private class ExplainRuleActionRef(
    private val receiver: StoreRepository,
) : (Int) -> String? {
    override fun invoke(ruleIndex: Int): String? = receiver.ruleActionOf(ruleIndex)
}
