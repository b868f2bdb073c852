/*
 * Serves as an entry screen that shows the main loading layout, with a transparent status bar and
 * a white spinner, and then at once starts Activity_Main as the root of a fresh task and finishes
 * itself, so pressing back never returns here.
 */
package com.beldedex.flip.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.beldedex.flip.R;
import com.beldedex.flip.api.AppCompatActivity_Flip;

public class Activity_URLCapture extends AppCompatActivity_Flip {

    private ProgressBar mProgressView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        this.hideSupportActionBar();
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

        mProgressView = findViewById(R.id.login_progress);
        // SRC_ATOP tints the spinner's drawable white whatever its own colours are.
        mProgressView.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        Intent intent = getIntent();
        intent.getAction();
        intent.getData();

        intent = new Intent(this, Activity_Main.class);
        // NEW_TASK together with CLEAR_TASK removes every activity already in the task, leaving
        // Activity_Main as its only entry.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

}
