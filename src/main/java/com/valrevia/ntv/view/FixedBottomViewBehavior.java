/*
 * Keeps a child view pinned to the bottom of its CoordinatorLayout: each time a RelativeLayout
 * sibling changes, the child is moved to the parent's bottom edge and the sibling's bottom padding
 * is set to the child's height so the child does not cover its content.
 */
package com.valrevia.ntv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

public class FixedBottomViewBehavior extends CoordinatorLayout.Behavior<View> {

    public FixedBottomViewBehavior() {
        super();
    }

    public FixedBottomViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
        return dependency instanceof RelativeLayout;
    }

    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
        // Before the parent's first layout, its bottom and the child's height are not final, so
        // nothing is moved.
        if(!ViewCompat.isLaidOut(parent))
            return false;
        child.setY(parent.getBottom()-child.getHeight());
        dependency.setPadding(dependency.getPaddingLeft(), dependency.getPaddingTop(), dependency.getPaddingRight(), child.getHeight());
        return false;
    }
}
