/*
 * Builds, in code, a full-size overlay holding an error message and an underlined refresh text,
 * and shows or hides it by an integer state. The constructor builds the view tree once through
 * getLoadingLayoutView, so the lateinit fields are set before any setter runs. setState shows the
 * overlay only for state 2. showLoading, showContent and reset choose state 1 or 0, and both of
 * these hide it. A tap on the refresh text calls refreshListener if one is set.
 */
package android.app.content.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import callbacks.RefreshCallback

class LoadingLayout(context: Context) : FrameLayout(context) {
    private lateinit var rootView: FrameLayout
    private lateinit var tvError: TextView
    private lateinit var errorLayout: LinearLayout
    private lateinit var tvRefresh: TextView

    /**
     * Starts at -1 so that the first setState call always applies, whatever its state.
     */
    var currentState = -1

    init {
        getLoadingLayoutView()
    }

    fun reset() {
        setState(0)
    }

    var refreshListener: RefreshCallback? = null

    @SuppressLint("ResourceType")
    fun getLoadingLayoutView() {
        rootView = FrameLayout(context)
        val rootViewParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        rootView.layoutParams = rootViewParams

        errorLayout = LinearLayout(context)
        errorLayout.orientation = LinearLayout.VERTICAL
        errorLayout.gravity = Gravity.CENTER
        errorLayout.setBackgroundColor(Color.WHITE)
        // Stays hidden until setState(2) is called.
        errorLayout.visibility = View.GONE
        val errorLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        errorLayout.layoutParams = errorLayoutParams

        tvError = TextView(context)
        tvError.text = "♠Error connecting to server, please try again later....♣"
        tvError.textSize = 18f
        tvError.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        tvError.setTextColor(Color.BLACK)
        val errorTextParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        tvError.layoutParams = errorTextParams
        errorLayout.addView(tvError)

        tvRefresh = TextView(context)
        tvRefresh.text = "refresh"
        tvRefresh.textSize = 20f
        tvRefresh.paint.flags = tvRefresh.paint.flags or Paint.UNDERLINE_TEXT_FLAG
        tvRefresh.setOnClickListener { refreshListener?.invoke() }
        tvRefresh.setTextColor(Color.BLACK)
        val refreshTextParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The margin is in pixels, since LayoutParams takes raw pixel values.
        refreshTextParams.topMargin = 20
        tvRefresh.layoutParams = refreshTextParams
        errorLayout.addView(tvRefresh)
        rootView.addView(errorLayout)
        this.addView(rootView)
    }

    fun setErrorText(stringId: Int) {
        // stringId must be a string resource id, because getString throws for an unknown id.
        tvError.text = context.getString(stringId)
    }

    fun setErrorText(text: String) {
        this.tvError.text = text
    }

    fun setState(state: Int) {
        // A repeat of the current state is ignored, so a second showLoading call changes nothing.
        if (currentState == state) {
            return
        }
        // 显示错误提示
        rootView.visibility = if (state == 2) View.VISIBLE else View.GONE
        // 显示重新请求数据按钮
        errorLayout.visibility = if (state == 2) View.VISIBLE else View.GONE
        // Example: from -1, setState(2) shows both views, then setState(1) hides both, and a
        // further setState(1) returns early.
        currentState = state
    }

    fun showLoading() {
        setState(1)
    }

    fun showContent() {
        // State 0 hides the error overlay, so the content shows.
        setState(0)
    }
}
