/*
 * Shows the screen for one RGBW controller: it reads name, MAC, second MAC, type, location and op
 * strings from the launching Intent and shows the name, location and second MAC. Brightness and
 * white levels live in int fields that two seek bar listeners update together with their
 * percentage labels. A colour picker is bound from the layout alongside them. click_button plays a
 * scale animation on the tapped view and needs anim, which onCreate loads.
 */
package com.elnotro.sensor.sensor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;

public class RgbwActivity extends AppCompatActivity {
    /**
     * Filled from Intent extras in onCreate; getStringExtra returns null for a missing key, so the
     * lokal.equals check there needs the LOK extra to be present.
     */
    public String name="", mac="", mac2="", typ="", lokal="", op="";
    public boolean show_val=false;
    TextView txt_nazwa, txt_lok, txt_info, txt_brig, txt_white;
    private Context t;
    private Animation anim;
    private SeekBar brightness, white_bar;
    /**
     * Static, so all instances share the preferences handle and editor set by the most recent
     * onCreate.
     */
    private static SharedPreferences pref;
    private static SharedPreferences.Editor prefEditor;
    private int brig, white, red, green, blue;
    private ColorPicker picker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rgbw);
        t = this;
        Sys.setActionBar(getSupportActionBar(),this);
        pref = getSharedPreferences("com.elnotro.sensor", Context.MODE_PRIVATE);
        prefEditor = pref.edit();
        anim = AnimationUtils.loadAnimation(this, R.anim.anim_scale);

        //pobierz dane przez intent
        Intent intent = getIntent();
        name = intent.getStringExtra(MainActivity.NAME);
        mac = intent.getStringExtra(MainActivity.MAC);
        mac2 = intent.getStringExtra(MainActivity.MAC2);
        typ = intent.getStringExtra(MainActivity.TYP);
        lokal = intent.getStringExtra(MainActivity.LOK);
        op = intent.getStringExtra(MainActivity.OP);

        //wyswietl nazwe czujnika
        txt_nazwa = findViewById(R.id.textView);
        txt_nazwa.setText(name);
        txt_nazwa.setTypeface(Sys.getFont(this));

        txt_lok = findViewById(R.id.textView2);
        txt_lok.setTypeface(Sys.getFont(this));
        // An empty location clears the label instead of showing the prefix with nothing after it.
        if(lokal.equals("")) txt_lok.setText("");
        else txt_lok.setText("Lokalizacja: " + lokal);

        txt_info = findViewById(R.id.text_info);
        txt_info.setTypeface(Sys.getFont(this));

        // Only mac2 is displayed; mac stays in its field.
        txt_info.setText("MAC: " + mac2);

        picker = findViewById(R.id.picker);
        brightness = findViewById(R.id.brig);
        white_bar = findViewById(R.id.white);

        txt_lok = findViewById(R.id.textView2);
        txt_lok.setTypeface(Sys.getFont(this));

        // The labels below start at 50%, but setProgress is never called here, so each bar shows
        // whatever progress the layout gives it until the user moves it.
        brig = 50;
        white = 50;
        red = 50;
        green = 50;
        blue = 50;

        txt_brig = findViewById(R.id.textView4);
        txt_brig.setTypeface(Sys.getFont(this));
        txt_brig.setText("Jasność: " + brig + "%");

        txt_white = findViewById(R.id.textView5);
        txt_white.setTypeface(Sys.getFont(this));
        txt_white.setText("Biały: " + white + "%");

        brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change brig, because programmatic progress changes arrive with
                // fromUser false. A drag to 73 sets brig to 73 and the label to "Jasność: 73%".
                if(fromUser) {
                    brig = progress;
                    txt_brig.setText("Jasność: " + brig + "%");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        white_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same rule as the brightness bar: user drags alone update white and its label, so
                // a drag to 20 shows "Biały: 20%".
                if(fromUser) {
                    white = progress;
                    txt_white.setText("Biały: " + white + "%");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    /**
     * Only animates the tapped view with the animation loaded in onCreate; it changes no fields.
     */
    public void click_button(View v) {
        v.startAnimation(anim);
    }

}
