/*
 * Shows a full-screen alert with a message and an OK button, plus a cancel button when the
 * "cancel" extra is given, and returns the choice to the caller. Button taps and the back press
 * all go through callBack. callBack always sets RESULT_OK with a boolean "result" extra and echoes
 * "extra" when present, so callers must read "result" rather than the result code.
 */
package com.beldedex.flip.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldedex.flip.R;
import com.beldedex.flip.api.AppCompatActivity_Flip;
import com.beldedex.flip.api.FAPI;

public class Activity_Alert extends AppCompatActivity_Flip {
    private String extra;
    private LinearLayout alertContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);
        hideAndroidUI();

        Intent intent = getIntent();
        String text = intent.getStringExtra("text");
        String ok = intent.getStringExtra("ok");
        String cancel = intent.getStringExtra("cancel");
        String extra = intent.getStringExtra("extra");
        TextView alertText = (TextView) findViewById(R.id.alertText);
        alertText.setText(text);

        Button alertOkButton = (Button) findViewById(R.id.alertOkButton);
        // Without an "ok" extra, the OK button keeps its label from the layout.
        if (ok != null) {
            alertOkButton.setText(ok);
        }
        alertOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack(true);
            }
        });
        // The cancel button is made visible and wired only when a cancel label is given.
        if (cancel != null) {
            Button alertCancelButton = (Button) findViewById(R.id.alertCancelButton);
            alertCancelButton.setVisibility(View.VISIBLE);
            alertCancelButton.setText(cancel);
            alertCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callBack(false);
                }
            });
        }
        // The field stays null without the extra, so callBack adds it to the result only in that
        // case.
        if (extra != null) {
            this.extra = extra;
        }

        alertContainer=findViewById(R.id.alertContainer);
        // The tint multiplies the drawable. onDestroy multiplies by opaque white, which
        // leaves colors unchanged.
        alertContainer.getBackground().setColorFilter(primary_color, PorterDuff.Mode.MULTIPLY);

        // The text color changes only when both a background color and a foreground color are
        // configured.
        if (FAPI.getBackgroundColor()!=null){
            if (FAPI.hasForegroundColor()) {
                alertText.setTextColor(text_color);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        alertContainer.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
    }

    private void hideAndroidUI() {
        // The fullscreen layout flags, together with hiding the action bar, give the alert the
        // whole screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN
        );
        hideSupportActionBar();
    }

    @Override
    public void onBackPressed() {
        // Back counts as cancel and returns result false.
        callBack(false);
    }

    public void callBack(boolean result) {
        Intent data = new Intent();
        data.putExtra("result", result);
        if (extra != null) {
            data.putExtra("extra", extra);
        }
        // The result code is always OK; the user's choice is carried in "result".
        setResult(RESULT_OK, data);
        finish();
        // Called after finish so the exit uses the slide animation.
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
    }
}
