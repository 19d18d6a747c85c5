/*
 * Inflates a layout into a PopupWindow sized to wrap its content, and shows it centred in the
 * window of the given parent view. Subclasses provide create(PopupWindow) to set the popup up.
 */
package com.sybelor.app.custom;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Une classe pour facilement créer des boites de dialogue contextuelle
 */
public abstract class PopupWindowInflater {
    protected PopupWindow window;
    protected View parent;
    public PopupWindowInflater(View parent, @LayoutRes int layoutResource) {
        LayoutInflater inf = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no root, so the layout_ attributes on its root element are
        // not applied.
        View av = inf.inflate(layoutResource, null);
        window = new PopupWindow(av, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.parent = parent;
    }

    abstract public void create(PopupWindow window);

    public void display() {
        // With Gravity.CENTER and offsets 0, 0, the popup is centred on the window that holds
        // parent.
        window.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }
}
