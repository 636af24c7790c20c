/*
 * Builds a Snackbar by hand and queues it through h_2. It first finds a host view group by walking
 * up from the given view, then inflates the content layout chosen from theme attributes. Next it
 * sets the text, duration, optional action and callback, and finally hands the bar's callback and
 * duration to the shared h_2 instance under its lock.
 */
package com.karumi.dexter.listener;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.google.android.material.snackbar.h_2;
import com.karumi.dexter.R;

import java.util.ArrayList;

import snackbar.SnackbarActionListener;

public class SnackbarUtils {
    /**
     * Manually builds and shows a {@link Snackbar}.
     */
    public static void show(View view, String message, int duration, String action,
                            View.OnClickListener listener, BaseTransientBottomBar.f_2<Snackbar> callback) {
        ViewGroup parent = null;
        int[] snackbarAttrs = Snackbar.D;
        View current = view;
        // Walks up the view hierarchy looking for a suitable parent
        while (true) {
            if (current instanceof CoordinatorLayout) {
                parent = (ViewGroup) current;
                break;
            } else if (current instanceof FrameLayout) {
                if (current.getId() == 16908290) {
                    parent = (ViewGroup) current;
                    break;
                }
                parent = (ViewGroup) current;
            }
            if (current != null) {
                ViewParent viewParent = current.getParent();
                if (viewParent instanceof View) {
                    current = (View) viewParent;
                } else {
                    current = null;
                }
            }
            if (current == null) {
                break;
            }
        }
        if (parent != null) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            // The two attributes from Snackbar.D pick the layout: if either one resolves to no
            // resource (-1), the design layout is used, otherwise the mtrl one. The TypedArray is
            // recycled as soon as both ids are read.
            TypedArray styledAttributes = context.obtainStyledAttributes(Snackbar.D);
            int resourceId = styledAttributes.getResourceId(0, -1);
            int resourceId2 = styledAttributes.getResourceId(1, -1);
            styledAttributes.recycle();
            SnackbarContentLayout snackbarContentLayout = (SnackbarContentLayout) inflater.inflate(
                    (resourceId == -1 || resourceId2 == -1) ? R.layout.design_layout_snackbar_include :
                            R.layout.mtrl_layout_snackbar_include, parent, false);


            Snackbar snackbar = new Snackbar(context, parent, snackbarContentLayout, snackbarContentLayout);
            TextView messageView = ((SnackbarContentLayout) snackbar.i.getChildAt(0)).getMessageView();
            messageView.setText(message);


            snackbar.k = duration;


            // The action is set up only when both the text and the listener are non-null; if
            // either is null, the button stays as inflated.
            if (action != null && listener != null) {
                Button actionView = ((SnackbarContentLayout) snackbar.i.getChildAt(0)).getActionView();
                if (TextUtils.isEmpty(action)) {
                    actionView.setVisibility(View.GONE);
                    actionView.setOnClickListener(null);
                    snackbar.C = false;
                } else {
                    snackbar.C = true;
                    actionView.setVisibility(View.VISIBLE);
                    actionView.setText(action);
                    actionView.setOnClickListener(new SnackbarActionListener(snackbar, listener));
                }
            }

            // The callback list r is created on first use, so any callbacks already in it are kept
            // and this one is added after them.
            if (callback != null) {
                if (snackbar.r == null) {
                    snackbar.r = new ArrayList<>();
                }
                snackbar.r.add(callback);
            }

            // The duration is read from j() after k has been assigned above, and before the
            // manager lock is taken.
            int snackbarDuration = snackbar.j();
            BaseTransientBottomBar.e managerCallback = snackbar.t;

            // Queues the snackbar with the snackbar manager
            h_2 manager = h_2.b();

            // If c(...) accepts managerCallback, the record held in c takes the new duration,
            // pending b callbacks tied to it are removed, and g runs on it. Otherwise d is updated
            // or replaced with a new record, and when c is empty or a(c, 4) returns false, c is
            // cleared and h() is called.
            synchronized (manager.a) {
                if (manager.c(managerCallback)) {
                    h_2.c_2 record = manager.c;
                    record.b = snackbarDuration;
                    manager.b.removeCallbacksAndMessages(record);
                    manager.g(manager.c);
                } else {
                    if (manager.d(managerCallback)) {
                        manager.d.b = snackbarDuration;
                    } else {
                        manager.d = new h_2.c_2(snackbarDuration, managerCallback);
                    }
                    h_2.c_2 record = manager.c;
                    if (record == null || !manager.a(record, 4)) {
                        manager.c = null;
                        manager.h();
                    }
                }
            }
        } else {
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }
    }
}
