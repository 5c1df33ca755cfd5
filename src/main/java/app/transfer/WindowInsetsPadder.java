/*
 * Insets listener that recomputes the activity root's padding on every insets pass. The left and
 * right sides get basePadding in dp, the top gets 22 or 12 dp depending on tvLayout, and the
 * bottom gets 16 dp, each added to the matching inset edge.
 */
package app.transfer;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import top.raltavo.drop.MainActivity;

/** Pads the root view by the base padding plus each inset edge. */
public final class WindowInsetsPadder implements OnApplyWindowInsetsListener {
    public final MainActivity activity;
    public final int basePadding;

    public WindowInsetsPadder(MainActivity activity, int basePadding) {
        this.activity = activity;
        this.basePadding = basePadding;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        // The system bars' left, top, right and bottom insets are added in setPadding's order.
        final Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        final MainActivity activity = this.activity;
        View root = activity.root;
        // Base padding is a literal dp; inset edges stay in px.
        root.setPadding(bars.left + activity.dp(this.basePadding), bars.top + activity.dp(activity.tvLayout ? 22 : 12), bars.right + activity.dp(this.basePadding), bars.bottom + activity.dp(16));
        return insets;
    }
}
