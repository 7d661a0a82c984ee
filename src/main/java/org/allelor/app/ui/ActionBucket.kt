/*
 * Four groups for timeline actions, each holding the string resource shown as its label.
 */
package org.allelor.app.ui

import androidx.annotation.StringRes
import org.allelor.app.R

// 时间线动作的四类聚合，各带显示文案。
enum class ActionBucket(@StringRes val textRes: Int) {
    BLOCK(R.string.nf_timeline_group_actions_block),
    LATER(R.string.nf_timeline_group_actions_later),
    MUTE(R.string.nf_timeline_group_actions_mute),
    DELIVER(R.string.nf_timeline_group_actions_deliver),
}
