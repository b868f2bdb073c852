/*
 * Lets the user pick one of several accounts from login. It shows one full-width button per entry
 * in Activity_Login.gAccounts, labelled with the name of the account's first institution and
 * tagged with its username. Tapping a button or pressing back finishes the screen with RESULT_OK
 * and a "username" extra, which is "-1" for back.
 */
package com.beldedex.flip.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.beldedex.flip.R;
import com.beldedex.flip.api.AppCompatActivity_Flip;
import com.beldedex.flip.api.FAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Select_Account extends AppCompatActivity_Flip {

    /**
     * Eight dp converted to pixels once when the class loads, used as the top and bottom margin of
     * each button.
     */
    private static final int DP8 = (int) FAPI.convertDpToPixel(8);
    private LinearLayout selectAccountLayout;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select__account);
        hideSupportActionBar();
        selectAccountLayout = findViewById(R.id.selectAccountLayout);

        for(int i = 0; i < Activity_Login.gAccounts.length(); i++) {
            // A JSONException for one account skips only that account, since the button is added
            // last.
            try {

                JSONObject account = Activity_Login.gAccounts.getJSONObject(i);

                Button button = new Button(this);

                RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        (int) FAPI.convertDpToPixel(54));
                layoutParameters.setMargins(0, DP8, 0, DP8);

                button.setLayoutParams(layoutParameters);
                button.setBackground(ContextCompat.getDrawable(this, R.drawable.flip_button));
                button.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                button.setTypeface(button.getTypeface(), Typeface.BOLD);
                button.setAllCaps(false);
                button.setTag(account.getString("username"));
                // Only the first entry of the "inst" array supplies the label; an empty array
                // throws and the account is skipped.
                JSONObject inst = account.getJSONArray("inst").getJSONObject(0).getJSONObject("inst");
                button.setText(inst.getString("nombre"));

                button.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // The username is read back from the tapped view's tag.
                        tryLogin(v.getTag().toString());
                    }
                });

                selectAccountLayout.addView(button);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override public void onBackPressed() {
        // Back reports "-1" instead of a username, still with RESULT_OK, so the caller must check
        // for that value.
        tryLogin("-1");
    }

    private void tryLogin(String username) {
        Intent intent = new Intent();
        intent.putExtra("username", username);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
    }

}
