package org.allelor.app.ui

import org.allelor.app.contract.HitRecord
import org.allelor.app.data.TimelineGroup

/**
 * タイムラインの表示1行。ヘッダーまたは（子の）カード。
 */
sealed class TimelineDisplayRow {
    /** グループ先頭のサマリ行。[expanded] で展開状態を保持する。 */
    data class Header(val group: TimelineGroup, val expanded: Boolean) : TimelineDisplayRow()

    /** 単発カード。 */
    data class Card(val record: HitRecord) : TimelineDisplayRow()

    /** 展開グループ内の下位カード。所属群の [groupKey] を保持する。 */
    data class Child(val groupKey: String, val record: HitRecord) : TimelineDisplayRow()
}
