/*
 * A no-argument function that always returns null, typed as Void.
 */
package org.allelor.app.data

private object NullVoidFunction : () -> Void? {
    override fun invoke(): Void? = null
}
