/*
 * Progress dialog that hides its progress number text. After the standard views are created, it
 * finds the superclass field mProgressNumber through reflection and sets it to GONE.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draratro.drbd.reader.android.support.LogAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A ProgressDialog that hides its progress number text.
 */
public class CustomProgressDialog extends ProgressDialog {

    public CustomProgressDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Method methodSetVisibility = TextView.class.getMethod("setVisibility", int.class);

            // Fields come from the runtime class's direct superclass, which is ProgressDialog for
            // an instance of this class. Names are matched ignoring case.
            for (Field preField : getClass().getSuperclass().getDeclaredFields()) {
                if (preField.getName().equalsIgnoreCase("mProgressNumber")) {
                    preField.setAccessible(true);

                    methodSetVisibility.invoke((TextView) preField.get(this), View.GONE);
                }
            }
        } catch (Exception e) {
            // Any reflection failure is only logged, and the dialog still shows with the number
            // text visible.
            LogAdapter.errorWithException("CustomProgressDialog",
                  "Failed to invoke the progressDialog method 'setVisibility' and set 'mProgressNumber' to GONE.", e);
        }
    }
}
