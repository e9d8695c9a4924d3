package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the views of a class in a view hierarchy.
 */
final class ViewTracker {

    static List<View> findViews(Activity activity, Class viewClass, int maxDepth, String tag,
                                boolean firstOnly, boolean exactClass, List<String> skipClasses) {
        return findViews(activity.getWindow().getDecorView(), viewClass, maxDepth, tag, firstOnly, exactClass, skipClasses);
    }

    /**
     * The views of viewClass (exactly, or subclasses too) at most maxDepth levels below root (no limit
     * when negative), root included, whose tag equals tag when one is given; the subtrees of views whose
     * class is named in skipClasses are left out.
     */
    static List<View> findViews(View root, Class viewClass, int maxDepth, String tag,
                                boolean firstOnly, boolean exactClass, List<String> skipClasses) {
        List<View> found = new ArrayList<View>();
        collect(root, viewClass, maxDepth, tag, firstOnly, exactClass, skipClasses, found);
        return found;
    }

    private static void collect(View view, Class viewClass, int depth, String tag, boolean firstOnly,
                                boolean exactClass, List<String> skipClasses, List<View> found) {
        if (view == null || skipClasses != null && skipClasses.contains(view.getClass().getName())) {
            return;
        }
        boolean matches = exactClass ? view.getClass() == viewClass : viewClass.isInstance(view);
        if (matches && (tag == null || tag.equals(view.getTag()))) {
            found.add(view);
        }
        if (depth != 0 && view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount() && !(firstOnly && found.size() > 0); i++) {
                collect(group.getChildAt(i), viewClass, depth - 1, tag, firstOnly, exactClass, skipClasses, found);
            }
        }
    }
}
