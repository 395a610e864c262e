package com.soldavan.player;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts SettingsFragment. MainActivity opens it from its options menu for a result: the fragment
 * finishes it with RESULT_OK and an "action" extra (101 clear app data, 102 clear device owner),
 * or just finishes it ("Back to the player").
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
