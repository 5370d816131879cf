// Stands in for the game's own screen, which is not part of this code: it shows the session id that LoginActivity hands on.
package com.example.summonpluaclient;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView sidText = new TextView(this);
        // A missing sid extra gives null, which the TextView shows as empty text.
        sidText.setText(getIntent().getStringExtra("sid"));
        setContentView(sidText);
    }
}
