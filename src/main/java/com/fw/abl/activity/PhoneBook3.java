package com.fw.abl.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;

import com.fw.devicesettings.DeviceSettingsManager;
import com.fw.devicesettings.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.SymbolInputFilter;

/**
 * Edits a 15-entry phone book split into three groups of five, filled from the "phb1", "phb2" and
 * "phb3" intent extras and sent back one group at a time.
 */
public class PhoneBook3 extends Activity implements OnClickListener {
    private EditText[] numberEdits, nameEdits;
    private int[] numberViewIds = new int[] { R.id.m1, R.id.m2, R.id.m3, R.id.m4, R.id.m5, R.id.m6, R.id.m7, R.id.m8,
            R.id.m9, R.id.m10, R.id.m11, R.id.m12, R.id.m13, R.id.m14, R.id.m15 };
    private int[] nameViewIds = new int[] { R.id.name1, R.id.name2, R.id.name3, R.id.name4, R.id.name5, R.id.name6,
            R.id.name7, R.id.name8, R.id.name9, R.id.name10, R.id.name11, R.id.name12, R.id.name13, R.id.name14,
            R.id.name15 };
    private DeviceSettingsManager service;
    private String firstGroup;
    private String secondGroup;
    private String thirdGroup;

    String[] firstGroupEntries;
    String[] secondGroupEntries;
    String[] thirdGroupEntries;

    @Override
    public void onClick(View v) {
        // Defaults match set1, so an unknown view id still sends the first group of five under
        // "PHB".
        int start = 0, end = 5;
        String commandType = "PHB";
        switch (v.getId()) {
            case R.id.set1:
                start = 0;
                end = 5;
                commandType = "PHB";
                break;
            case R.id.set2:
                start = 5;
                end = 10;
                commandType = "PHB2";
                break;
            case R.id.set3:
                start = 10;
                end = 15;
                commandType = "PHB3";
                break;
            default:
                break;
        }
        String value = "";
        // Builds "name,number" pairs joined by "-", e.g. five entries give "a,1-b,2-c,3-d,4-e,5";
        // empty fields still produce their commas, so the slot positions are kept.
        for (int i = start; i < end; i++) {
            value += nameEdits[i].getText().toString() + "," + numberEdits[i].getText().toString();
            if (i < end - 1) {
                value += "-";
            }
        }
        service.sendCommandOnActivity(this, commandType, value, 1);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.phone_book3);
        findViewById(R.id.back).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.set1).setOnClickListener(this);
        findViewById(R.id.set2).setOnClickListener(this);
        findViewById(R.id.set3).setOnClickListener(this);

        Intent data = getIntent();
        firstGroup = data.getStringExtra("phb1");
        secondGroup = data.getStringExtra("phb2");
        thirdGroup = data.getStringExtra("phb3");

        numberEdits = new EditText[15];
        nameEdits = new EditText[15];
        for (int i = 0; i < 15; i++) {
            numberEdits[i] = (EditText) findViewById(numberViewIds[i]);
            numberEdits[i].setHint(getResources().getString(R.string.mobile) + (i + 1));
            nameEdits[i] = (EditText) findViewById(nameViewIds[i]);
            // The symbol filter on names keeps typed text from adding the "," and "-" separators
            // that both the sent value and the parsing in onCreate depend on.
            SymbolInputFilter.setFilter(nameEdits[i]);
        }
        // Strings of four characters or fewer are treated as empty and leave the fields blank;
        // only the first five "-" entries are read, and extra ones are ignored.
        if (firstGroup != null && firstGroup.length() > 4) {
            firstGroupEntries = firstGroup.split("-");
            if (firstGroupEntries != null) {
                for (int i = 0; i < 5; i++) {
                    if (i < firstGroupEntries.length && firstGroupEntries[i] != null) {
                        // A pair with no comma fills only the name; a third comma-separated part
                        // is dropped.
                        String[] namePair = firstGroupEntries[i].split(",");
                        if (namePair != null && namePair.length >= 1) {
                            nameEdits[i].setText(namePair[0]);
                        }
                        if (namePair != null && namePair.length >= 2) {
                            numberEdits[i].setText(namePair[1]);
                        }
                    }
                }
            }
        }
        if (secondGroup != null && secondGroup.length() > 4) {
            secondGroupEntries = secondGroup.split("-");
            if (secondGroupEntries != null) {
                for (int i = 0; i < 5; i++) {
                    if (i < secondGroupEntries.length && secondGroupEntries[i] != null) {
                        String[] namePair = secondGroupEntries[i].split(",");
                        if (namePair != null && namePair.length >= 1) {
                            // The second group fills slots 5 to 9, matching the range set2 sends.
                            nameEdits[5 + i].setText(namePair[0]);
                        }
                        if (namePair != null && namePair.length >= 2) {
                            numberEdits[5 + i].setText(namePair[1]);
                        }
                    }
                }
            }
        }
        if (thirdGroup != null && thirdGroup.length() > 4) {
            thirdGroupEntries = thirdGroup.split("-");
            if (thirdGroupEntries != null) {
                for (int i = 0; i < 5; i++) {
                    if (i < thirdGroupEntries.length && thirdGroupEntries[i] != null) {
                        String[] namePair = thirdGroupEntries[i].split(",");
                        if (namePair != null && namePair.length >= 1) {
                            // The third group fills slots 10 to 14, matching the range set3 sends.
                            nameEdits[10 + i].setText(namePair[0]);
                        }
                        if (namePair != null && namePair.length >= 2) {
                            numberEdits[10 + i].setText(namePair[1]);
                        }
                    }
                }
            }
        }
        // Looked up last, so a click can reach onClick only after this is set once the layout is
        // shown.
        service = DeviceSettingsManager.getInstance(this, AppConfig.getInstance(this).getSelectedDevice());
    }
}
