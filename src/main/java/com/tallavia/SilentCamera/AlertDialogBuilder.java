/*
 * Collects the title, message, buttons and list items on a platform AlertDialog.Builder, then
 * show() builds the dialog and displays it. The setters only record into the builder, so they must
 * all run before show(); calls made after it do not change the dialog already on screen. The
 * dialog field is filled by show() and read by dismiss() and by the wrapped button listeners,
 * which look up the pressed button on it.
 */
package com.tallavia.SilentCamera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

/**
 * The app's own dialog over android.app.AlertDialog. Callers give type 0 for a message with
 * buttons and type 1 for a list; what shows is what they set. A button's listener gets the button;
 * a null listener just closes.
 */
public class AlertDialogBuilder {
    /**
     * Receives every setter call; create() in show() turns what it holds into the dialog.
     */
    AlertDialog.Builder builder;
    /**
     * Null until show(), and each show() replaces it with a newly created dialog.
     */
    AlertDialog dialog;
    /**
     * Held back because this listener can only be set on the list view of the created dialog.
     */
    AdapterView.OnItemClickListener itemClickListener;

    public AlertDialogBuilder(Context context, int type) {
        builder = new AlertDialog.Builder(context);
    }

    public void setTitle(int resId) { builder.setTitle(resId); }
    public void setTitle(CharSequence title) { builder.setTitle(title); }
    public void setMessage(int resId) { builder.setMessage(resId); }
    public void setMessage(CharSequence message) { builder.setMessage(message); }
    public void setCancelable(boolean cancelable) { builder.setCancelable(cancelable); }

    public void setPositiveButton(int resId, View.OnClickListener listener) { builder.setPositiveButton(resId, wrap(listener)); }
    public void setPositiveButton(CharSequence text, View.OnClickListener listener) { builder.setPositiveButton(text, wrap(listener)); }
    public void setNegativeButton(int resId, View.OnClickListener listener) { builder.setNegativeButton(resId, wrap(listener)); }
    public void setNegativeButton(CharSequence text, View.OnClickListener listener) { builder.setNegativeButton(text, wrap(listener)); }
    /**
     * Uses the positive slot, so a lone button sits where a positive button would.
     */
    public void setSingleButton(int resId, View.OnClickListener listener) { builder.setPositiveButton(resId, wrap(listener)); }

    public void setItems(String[] items, AdapterView.OnItemClickListener listener) {
        // No builder listener is given, so list rows are handled only by the item listener that
        // show() attaches.
        builder.setItems(items, null);
        itemClickListener = listener;
    }

    public void show() {
        dialog = builder.create();
        // The listener is only ever set through setItems, which also gave the builder its list, so
        // the created dialog has a list view to attach it to.
        if (itemClickListener != null) dialog.getListView().setOnItemClickListener(itemClickListener);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    DialogInterface.OnClickListener wrap(final View.OnClickListener listener) {
        // Returning null leaves the platform default, so the button just closes the dialog.
        if (listener == null) return null;
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // which is the button constant the platform passes, such as BUTTON_POSITIVE, so
                // getButton returns the view that was pressed; the dialog still closes after the
                // listener returns.
                listener.onClick(dialog.getButton(which));
            }
        };
    }
}
