/*
 * Shows a full-screen ring for the call in IncomingCall.current, with a layout built in code and
 * sized in dp. onCreate checks that the intent's call id still matches the current call. It then
 * invokes the previous holder of the IncomingCall.activityCloser slot and takes the slot itself;
 * onDestroy frees the slot only if this screen still holds it. Decline goes through
 * IncomingCall.decline, Accept stops the ring and opens the main activity, and both then finish
 * this screen.
 */
package com.zaldarel.app.videocall

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The full-screen incoming-call screen. Button taps go through [IncomingCall],
 * so it works without any JavaScript running.
 */
class IncomingCallActivity : Activity() {

    /**
     * Comes from the launching intent. If the extra is missing it stays null, which never equals a
     * current call's id, so the screen closes at once.
     */
    private var callId: String? = null
    /**
     * Kept as one instance so onDestroy can compare it by identity. The isFinishing check skips a
     * second finish when the screen is already closing.
     */
    private val closer: () -> Unit = { if (!isFinishing) finish() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Show above the lock screen
        IncomingCall.setLockScreenMode(this, true)

        val call = IncomingCall.current
        callId = intent.getStringExtra(IncomingCall.EXTRA_CALL)
        // Example: if call "b" replaced "a" before this screen started, an intent carrying "a"
        // lands here and the screen closes without showing.
        if (call == null || call.callId != callId) {
            // superseded (another call started ringing) or stopped — don't surface
            // a stale ring
            finish()
            return
        }

        // One call screen at a time: close the one that held the slot, and let a hangup/dismiss
        // elsewhere close us too
        IncomingCall.activityCloser?.invoke()
        // The assignment comes after the invoke, so the closer being called belongs to the
        // previous screen and not to this one.
        IncomingCall.activityCloser = closer
        setContentView(buildUi(call))
    }

    override fun onDestroy() {
        // The identity check leaves a newer screen's closer in place when an older, replaced
        // screen is destroyed later.
        if (IncomingCall.activityCloser === closer) IncomingCall.activityCloser = null
        super.onDestroy()
    }

    // Back sends the task to the background instead of dismissing the ring
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    /**
     * Converts to pixels and truncates; for example, 88 dp at density 2.0 gives 176 px.
     */
    private fun dp(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    private fun text(s: String, sp: Float, bold: Boolean = false, color: Int = Color.WHITE) =
        TextView(this).apply {
            text = s; setTextColor(color); setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
            gravity = Gravity.CENTER
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    /**
     * The glyph depends on the exact label string, so any label other than "Accept" shows ✕.
     */
    private fun roundButton(label: String, color: Int, onClick: () -> Unit): View {
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        val circle = TextView(this).apply {
            // Accept = answer (✆), Decline = end (✕)
            text = if (label == "Accept") "✆" else "✕"; setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 34f); gravity = Gravity.CENTER
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
            contentDescription = label
            setOnClickListener { onClick() }
        }
        col.addView(circle, LinearLayout.LayoutParams(dp(88), dp(88)))
        col.addView(text(label, 18f), LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(10) })
        return col
    }

    private fun buildUi(call: RingingCall): View {
        val root = FrameLayout(this).apply { setBackgroundColor(Color.parseColor("#0F2A3D")) }

        val info = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(96), dp(24), 0)
        }
        // The avatar letter is the first character of the trimmed name, upper-cased: "  maria"
        // gives "M", and a blank name gives "?".
        val initial = call.callerName.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        info.addView(TextView(this).apply {
            text = initial; setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 44f)
            typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.parseColor("#2E7DAF")) }
        }, LinearLayout.LayoutParams(dp(120), dp(120)))
        info.addView(text(call.title, 30f, true),
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(28) })
        // Only an empty name is skipped here, so a name of only spaces still adds a line while the
        // avatar shows "?".
        if (call.callerName.isNotEmpty()) {
            info.addView(text(call.callerName, 22f), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) })
        }
        info.addView(text("Video call", 18f, false, Color.parseColor("#B8CCDA")),
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
        root.addView(info, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))

        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            setPadding(dp(24), 0, dp(24), dp(96))
        }
        // Decline first, Accept second, equal widths
        buttons.addView(roundButton("Decline", Color.parseColor("#E53935")) { onDecline(call.callId) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        buttons.addView(roundButton("Accept", Color.parseColor("#43A047")) { onAccept(call.callId) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        root.addView(buttons, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))

        return root
    }

    /**
     * The native ring stops first; the call id and "accept" then go to the main activity through
     * its intent, and nothing else settles the call here.
     */
    private fun onAccept(id: String) {
        IncomingCall.stopRinging(this, "accept tapped")
        // Hand the accept to the main activity
        startActivity(IncomingCall.mainActivityIntent(this, id, "accept"))
        finish()
    }

    private fun onDecline(id: String) {
        IncomingCall.decline(this, id)
        finish()
    }

}
