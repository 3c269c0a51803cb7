/*
 * Checks two Android helpers against the pieces they read. FabShadowDrawable must take its fill
 * colour and radius from a FloatingActionButton of the clans FAB library. InflateLifecycleAction
 * must pass an inflate on to the delegate that a DeferredLifecycleHelper holds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.dynamic.DeferredLifecycleHelper;
import com.google.android.gms.dynamic.LifecycleDelegate;
import com.google.android.gms.dynamic.OnDelegateCreatedListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidPiecesTest {
    @Test
    public void fabShadowDrawableUsesTheButtonsColourAndSize() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FloatingActionButton fab = new FloatingActionButton(a);
        fab.setColorNormal(0xFF112233);
        FabShadowDrawable d = new FabShadowDrawable(fab);
        assertEquals(0xFF112233, d.fillPaint.getColor());
        // The radius is expected to be half the normal button size in pixels, with half a pixel of
        // slack for rounding; a 56-pixel button, for example, gives 28.
        assertEquals(a.getResources().getDimensionPixelSize(com.github.clans.fab.R.dimen.fab_size_normal) / 2, d.radius, 0.5f);
    }

    @Test
    @Config(qualifiers = "420dpi")
    public void fabShadowDrawableAddsTheButtonsProgressWidth() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FloatingActionButton fab = new FloatingActionButton(a);
        // A mini button that is indeterminate and shows its progress background is the case where
        // the test expects the progress width to be added to the radius.
        fab.setButtonSize(FloatingActionButton.SIZE_MINI);
        fab.setIndeterminate(true);
        fab.setShowProgressBackground(true);
        int mini = a.getResources().getDimensionPixelSize(com.github.clans.fab.R.dimen.fab_size_mini);
        // The button's progress width is 6dp rounded to whole pixels: 16 at 420 dpi.
        assertEquals(mini / 2 + Math.round(6 * a.getResources().getDisplayMetrics().density), new FabShadowDrawable(fab).radius, 0f);
    }

    @Test
    public void inflateLifecycleActionHandsTheInflateToTheDelegate() {
        List<String> calls = new ArrayList<>();
        // A dynamic proxy answers every LifecycleDelegate method by recording its name and
        // returning null, so the list's last entry is whatever was called last.
        LifecycleDelegate delegate = (LifecycleDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{LifecycleDelegate.class}, (p, m, args) -> { calls.add(m.getName()); return null; });
        DeferredLifecycleHelper<LifecycleDelegate> helper = new DeferredLifecycleHelper<LifecycleDelegate>() {
            @Override
            protected void createDelegate(OnDelegateCreatedListener<LifecycleDelegate> listener) { listener.onDelegateCreated(delegate); }
        };
        helper.onCreate(null);
        new InflateLifecycleAction(helper, null, new Bundle(), null).performInflate();
        assertEquals("onInflate", calls.get(calls.size() - 1));
    }
}
