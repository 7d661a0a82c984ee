/*
 * One post method takes two ids plus nullable title and text, and returns a Boolean.
 */
package org.allelor.app.contract

interface CopyPort {
    fun post(eventId: String, recordId: Long, title: String?, text: String?): Boolean
}
