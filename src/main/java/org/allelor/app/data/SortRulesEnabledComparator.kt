/*
 * Orders enabled rules before disabled ones; rules with the same enabled state compare as equal.
 */
package org.allelor.app.data

import org.allelor.app.contract.Rule

class SortRulesEnabledComparator : Comparator<Rule> {
    override fun compare(a: Rule, b: Rule): Int = b.enabled.compareTo(a.enabled)
}
