/*
 * Labels an advanced text node as field, colon, regex, e.g. title:^abc.
 */
package org.allelor.app.ui

import org.allelor.app.contract.AdvancedTextNode

internal object FieldRegexLabel : (AdvancedTextNode) -> CharSequence {
  override fun invoke(node: AdvancedTextNode): CharSequence = "${node.field}:${node.regex}"
}
