/*
 * Moves a sheet view vertically through translationY, where 0 is fully open and the sheet's height
 * is fully hidden, and fades a scrim to match. dispatchTouchEvent feeds every event to a
 * VelocityTracker. onInterceptTouchEvent notes where a gesture starts and claims it once SheetSnap
 * accepts the movement. After that, onTouchEvent makes the sheet follow the finger, and settle
 * chooses an end point from position and fling speed. expand, collapse and settle all finish
 * through animateTo, which keeps one ValueAnimator at a time, while onLayout re-places the sheet
 * to match isExpanded only when the sheet is idle. bind must come first, since every path returns
 * early while sheet is null.
 */
package org.allelor.app.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Gesture coordinator for the main sheet.
 *
 * - Expanded sheet intercepts drags only from its header views.
 * - Collapsed sheet intercepts drags from the tab bar and expands on settle.
 */
class MainSheetDragHost @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Changes only when an open animation ends or finishCollapse runs, so during a drag or
     * animation it still holds the state the gesture started from.
     */
    var isExpanded = false
        private set

    private var sheet: View? = null
    private var scrim: View? = null
    private var tabBar: View? = null
    private val headerViews = ArrayList<View>(2)

    private var dragging = false
    /**
     * Set on ACTION_DOWN when the touch lands on an eligible view, and a non-null value means the
     * gesture may still become a drag; cleared when the drag begins or the gesture ends.
     */
    private var pendingSource: SheetSnap.DragSource? = null
    private var downX = 0f
    private var downY = 0f
    /**
     * translationY when the drag began; finger travel dy is added to it, so an open sheet starts
     * from 0 and a closed one from its full height.
     */
    private var dragStartOffset = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var velocityTracker: VelocityTracker? = null

    private var animator: ValueAnimator? = null

    var onExpanded: (() -> Unit)? = null
    var onCollapsed: (() -> Unit)? = null
    var onDragStarted: (() -> Unit)? = null

    /**
     * Replaces rather than appends the header list, then places the sheet to match isExpanded,
     * which has no effect until the sheet has been measured.
     */
    fun bind(sheet: View, scrim: View, tabBar: View, header: List<View>) {
        this.sheet = sheet
        this.scrim = scrim
        this.tabBar = tabBar
        headerViews.clear()
        headerViews.addAll(header)
        syncGeometry()
    }

    fun expand() {
        val v = sheet ?: return
        // Before the first layout the height is 0 and there is no offset to animate from, so the
        // call is posted again and repeats until the sheet has a height.
        if (v.height == 0) {
            post { expand() }
            return
        }
        // Already expanded with no drag or animation in progress: snap to fully open without
        // animating or calling onExpanded again.
        if (isExpanded && !dragging && animator == null) {
            applyOffset(0f)
            return
        }
        // A collapsed sheet is left INVISIBLE and the scrim GONE, so both must be shown before the
        // slide begins.
        v.visibility = VISIBLE
        scrim?.visibility = VISIBLE
        animateTo(0f) {
            isExpanded = true
            applyOffset(0f)
            onExpanded?.invoke()
        }
    }

    fun collapse() {
        val v = sheet ?: return
        // Nothing to do when already closed and idle; an open sheet, a drag or an in-flight
        // animation is driven to the closed position.
        if (!isExpanded && !dragging && animator == null) return
        // Without a measured height there is no animation target, so the closed state is set
        // directly.
        if (v.height == 0) {
            finishCollapse()
            return
        }
        scrim?.visibility = VISIBLE
        animateTo(v.height.toFloat()) { finishCollapse() }
    }

    /**
     * The tracker is fed here so it also sees moves that children receive before the host
     * intercepts, giving settle a velocity for the whole gesture.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                velocityTracker?.recycle()
                velocityTracker = VelocityTracker.obtain().also { it.addMovement(ev) }
            }
            MotionEvent.ACTION_MOVE -> velocityTracker?.addMovement(ev)
        }
        val handled = super.dispatchTouchEvent(ev)
        // Cleanup runs after super has dispatched UP or CANCEL, so settle in onTouchEvent has
        // already read the velocity.
        if (ev.actionMasked == MotionEvent.ACTION_UP ||
            ev.actionMasked == MotionEvent.ACTION_CANCEL
        ) {
            pendingSource = null
            velocityTracker?.recycle()
            velocityTracker = null
        }
        return handled
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                dragging = false
                pendingSource = null
                // Header hits count only while open and tab bar hits only while closed; touches
                // anywhere else leave pendingSource null and are never intercepted.
                pendingSource =
                    if (isExpanded && hitAny(headerViews, ev.x, ev.y)) {
                        SheetSnap.DragSource.HEADER
                    } else if (!isExpanded && hitAny(listOfNotNull(tabBar), ev.x, ev.y)) {
                        SheetSnap.DragSource.TAB_BAR
                    } else {
                        null
                    }
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragging) return true
                val source = pendingSource ?: return false
                val dy = ev.y - downY
                val dx = ev.x - downX
                // SheetSnap.dragAccepted decides from the source, both travel distances and the
                // touch slop; until it agrees, children keep receiving the events.
                if (!SheetSnap.dragAccepted(source, dx, dy, touchSlop)) {
                    return false
                }
                beginDrag()
                // Keeps ancestors such as scrolling containers from taking over the gesture once
                // the sheet owns it.
                parent?.requestDisallowInterceptTouchEvent(true)
                // Moves the sheet on the same event that starts the drag; for example, a closed
                // sheet 800 px tall with dy -50 goes to 750.
                applyOffset(dragStartOffset + dy)
                return true
            }
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!dragging) return super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> applyOffset(dragStartOffset + (ev.y - downY))
            // A cancelled gesture settles with zero velocity, so only the position decides.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> settle(
                useVelocity = ev.actionMasked == MotionEvent.ACTION_UP,
            )
        }
        return true
    }

    private fun beginDrag() {
        val v = sheet ?: return
        dragging = true
        pendingSource = null
        // Cancelling first stops an earlier animation's end callback from changing state in the
        // middle of the drag.
        cancelAnimator()
        scrim?.visibility = VISIBLE
        v.visibility = VISIBLE
        // Forces a closed sheet to its hidden position so the drag always starts from fully
        // closed.
        if (!isExpanded) v.translationY = v.height.toFloat()
        dragStartOffset = v.translationY
        onDragStarted?.invoke()
    }

    private fun settle(useVelocity: Boolean) {
        val v = sheet ?: return
        dragging = false
        val height = v.height
        val yVelocity =
            if (useVelocity) {
                // Units of 1000 give pixels per second, with positive values moving down.
                velocityTracker?.computeCurrentVelocity(1000)
                velocityTracker?.yVelocity ?: 0f
            } else {
                0f
            }
        velocityTracker?.recycle()
        velocityTracker = null
        // An unmeasured sheet cannot be placed, so it is treated as closed.
        if (height <= 0) {
            finishCollapse()
            return
        }
        // SheetSnap.settleTarget works from the current offset, height and velocity; a target at
        // or below 0 opens the sheet, and anything else closes it.
        val target = SheetSnap.settleTarget(v.translationY, height, yVelocity)
        if (target <= 0f) {
            animateTo(0f) {
                isExpanded = true
                applyOffset(0f)
                onExpanded?.invoke()
            }
        } else {
            animateTo(height.toFloat()) { finishCollapse() }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Skipped while dragging or animating so that a layout pass cannot snap the sheet back to
        // its resting position mid-gesture.
        if (dragging || animator != null) return
        syncGeometry()
    }

    private fun syncGeometry() {
        val v = sheet ?: return
        val h = v.height
        if (h <= 0) return
        if (isExpanded) {
            if (v.visibility != VISIBLE) v.visibility = VISIBLE
            if (v.translationY != 0f) v.translationY = 0f
            scrim?.visibility = VISIBLE
            scrim?.alpha = 1f
        } else {
            // Closed means parked one full height down and INVISIBLE, with the scrim GONE and its
            // alpha reset to 1 so no partial fade carries over.
            if (v.translationY != h.toFloat()) v.translationY = h.toFloat()
            if (v.visibility != INVISIBLE) v.visibility = INVISIBLE
            scrim?.visibility = GONE
            scrim?.alpha = 1f
        }
    }

    private fun applyOffset(offset: Float) {
        val v = sheet ?: return
        val h = v.height
        if (h <= 0) return
        // Range is 0 to height: with height 800, an offset of -30 gives 0 and 900 gives 800; the
        // scrim is hidden once SheetSnap.scrimAlpha reaches 0.
        val clamped = offset.coerceIn(0f, h.toFloat())
        v.translationY = clamped
        scrim?.let { s ->
            val scrimAlpha = SheetSnap.scrimAlpha(clamped, h)
            s.alpha = scrimAlpha
            s.visibility = if (scrimAlpha <= 0f) GONE else VISIBLE
        }
    }

    /**
     * Sets the closed state however the collapse was reached, and calls onCollapsed every time it
     * runs.
     */
    private fun finishCollapse() {
        isExpanded = false
        sheet?.let {
            it.translationY = it.height.toFloat()
            it.visibility = INVISIBLE
        }
        scrim?.visibility = GONE
        scrim?.alpha = 1f
        onCollapsed?.invoke()
    }

    private fun animateTo(target: Float, onEnd: () -> Unit) {
        val v = sheet ?: return
        cancelAnimator()
        val start = v.translationY
        // Within half a pixel the target is applied at once and onEnd runs synchronously, with no
        // animator created.
        if (abs(start - target) < 0.5f) {
            applyOffset(target)
            onEnd()
            return
        }
        val anim = ValueAnimator.ofFloat(start, target).apply {
            // Opening takes 220 ms and closing takes 180 ms.
            duration = if (target <= 0f) 220L else 180L
            interpolator = DecelerateInterpolator()
            addUpdateListener { applyOffset(it.animatedValue as Float) }
            addListener(
                object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Only the current animator may run onEnd, so a stale animation ending
                        // late cannot override a newer one.
                        if (this@MainSheetDragHost.animator != this@apply) return
                        this@MainSheetDragHost.animator = null
                        onEnd()
                    }
                },
            )
        }
        animator = anim
        anim.start()
    }

    private fun cancelAnimator() {
        animator?.let {
            // The field is cleared and the listeners removed before cancel, so cancelling never
            // runs the pending onEnd and its open or closed callbacks.
            animator = null
            it.removeAllListeners()
            it.removeAllUpdateListeners()
            it.cancel()
        }
    }

    /**
     * Reused for each hit test to avoid allocating on every touch down.
     */
    private val hitRect = Rect()

    /** Touch hit-test in this host's coordinates. */
    private fun hitAny(views: List<View>, x: Float, y: Float): Boolean {
        for (target in views) {
            // Hidden or unmeasured views are never hit.
            if (target.visibility != VISIBLE || target.width <= 0 || target.height <= 0) {
                continue
            }
            hitRect.set(0, 0, target.width, target.height)
            // Converts the view's local bounds into host coordinates to match MotionEvent x and y;
            // the view must be a descendant of this host, or Android throws
            // IllegalArgumentException.
            offsetDescendantRectToMyCoords(target, hitRect)
            if (hitRect.contains(x.toInt(), y.toInt())) return true
        }
        return false
    }

    override fun onDetachedFromWindow() {
        // An animation cut short by detaching does not run its completion, so neither onExpanded
        // nor onCollapsed is called.
        cancelAnimator()
        velocityTracker?.recycle()
        velocityTracker = null
        super.onDetachedFromWindow()
    }
}
