package org.allelor.app.ui

/**
 * Pure headless snapping logic for the sheet, expressed as an offset:
 * 0 is fully expanded, height is fully hidden.
 */
internal object SheetSnap {
    enum class DragSource { HEADER, TAB_BAR }

    const val MIN_FLING_VELOCITY_PX_PER_SEC = 1200f

    /**
     * Whether a drag is claimed by the sheet.
     * It must be mostly vertical (|dy| > |dx|) and beyond the touch slop (|dy| > touchSlop).
     * Header: only downward drags (dy > 0) are accepted.
     * Tab bar: only upward drags (dy < 0) are accepted.
     */
    fun dragAccepted(source: DragSource, dx: Float, dy: Float, touchSlop: Int): Boolean {
        // Both checks are strict: a drag equal to the slop, or exactly diagonal, is not claimed.
        if (kotlin.math.abs(dy) <= touchSlop) return false
        if (kotlin.math.abs(dy) <= kotlin.math.abs(dx)) return false // mostly horizontal drags are not claimed

        return when (source) {
            DragSource.HEADER -> dy > 0f
            DragSource.TAB_BAR -> dy < 0f
        }
    }

    /**
     * Offset to settle at on release, decided by fling velocity, then by distance:
     *  - velocity >= threshold -> hidden (height); velocity <= -threshold -> expanded (0)
     *  - otherwise offset >= height/2 -> hidden; below half -> expanded
     */
    fun settleTarget(currentOffset: Float, height: Int, velocityY: Float): Float {
        // With no measured height, settle expanded.
        if (height <= 0) return 0f
        // Example: height 800 at 500 px/s hides from offset 400 and expands from 399; any velocity
        // of 1200 or more hides.
        val offset = currentOffset.coerceIn(0f, height.toFloat())

        return when {
            velocityY >= MIN_FLING_VELOCITY_PX_PER_SEC -> height.toFloat()
            velocityY <= -MIN_FLING_VELOCITY_PX_PER_SEC -> 0f
            else -> if (offset >= height / 2f) height.toFloat() else 0f
        }
    }

    /** Scrim alpha map: offset 0(expanded) -> 1, offset height(hidden) -> 0, linear and clamped. */
    fun scrimAlpha(currentOffset: Float, height: Int): Float {
        if (height <= 0) return 1f
        // Example: height 800, offset 200 gives alpha 0.75.
        return (1f - currentOffset.coerceIn(0f, height.toFloat()) / height).coerceIn(0f, 1f)
    }

    /** Is expanded to "upper half" (offset < height/2) — closer to expanded than collapsed. */
    fun isExpanded(currentOffset: Float, height: Int): Boolean {
        if (height <= 0) return false
        // Exactly half is not expanded, matching settleTarget, which hides at half.
        return currentOffset < height / 2f
    }
}
