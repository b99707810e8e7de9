/*
 * Custom dialog with a title, a text, a positive button and an optional negative button, built
 * from the alert_dialog layout without the platform title bar. Views are looked up in onCreate,
 * which Dialog runs on the first show(). Callers must therefore call show() before the setters, or
 * the button fields are still null. Both button wrappers cancel the dialog before they run the
 * caller's action.
 */
package com.dallaza.partypix.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dallaza.partypix.PartyPix;
import com.dallaza.partypix.R;

public class MyAlertDialog extends Dialog {

    private TextView dialogTitle;
    private TextView dialogText;
    private Button btn_positive;
    private Button btn_negative;

    public MyAlertDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(PartyPix.TAG, "[MyAlertDialog.onCreate]");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_dialog);
        dialogText = findViewById(R.id.dialogText);
        btn_positive = findViewById(R.id.btn_positive);
        btn_negative = findViewById(R.id.btn_negative);
        // Hidden by default, so single-button dialogs need no extra call; setNegativeButton makes
        // it visible again.
        btn_negative.setVisibility(View.GONE);
    }

    public void setDialogTitle(int dialogTitleID) {
        ((TextView) findViewById(R.id.dialogTitle)).setText(dialogTitleID);
    }

    public void setDialogText(int dialogTextID) {
        ((TextView) findViewById(R.id.dialogText)).setText(dialogTextID);
    }

    public void setPositiveButton(int btnTextID, View.OnClickListener btnAction) {
        btn_positive.setText(btnTextID);
        btn_positive.setOnClickListener((view) -> {
            cancel();
            btnAction.onClick(view);
        });
    }

    public void setNegativeButton(int btnTextID, View.OnClickListener btnAction) {
        btn_negative.setText(btnTextID);
        btn_negative.setOnClickListener((view) -> {
            cancel();
            btnAction.onClick(view);
        });
        btn_negative.setVisibility(View.VISIBLE);
    }

    /**
     * Appends a view to the ll_content layout; like the setters, this needs the dialog to have
     * been shown already.
     */
    public void addExtraView(View view) {
        LinearLayout contentLayout = findViewById(R.id.ll_content);
        contentLayout.addView(view);
    }

}
