/*
 * Shows a rate prompt with two buttons. Both buttons close the screen. Only rate opens this app's
 * store page, found through its own package name, and records in the shared preferences that the
 * app has been rated.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.caldano.pagersnappyrecyclerview.R;
import com.caldano.pagersnappyrecyclerview.ui.view.TextViewWithFont;
import com.caldano.pagersnappyrecyclerview.util.SharedPrefsManager;

/**
 * Rate screen: rate opens the store page of this app and marks it rated, later just closes.
 */
public class RateActivity extends AppCompatActivity implements View.OnClickListener {

    private TextViewWithFont rateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_rate_dialog);
        rateButton = (TextViewWithFont) findViewById(R.id.rate_dialog_button_rate);
        rateButton.setOnClickListener(this);
        findViewById(R.id.rate_dialog_button_later).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The click is matched by view identity. Every other clicked view, which is only the later
        // button here, skips straight to finish.
        if (v == rateButton) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getPackageName())));
            SharedPrefsManager.setAppRated(getApplicationContext(), true);
        }
        finish();
    }
}
