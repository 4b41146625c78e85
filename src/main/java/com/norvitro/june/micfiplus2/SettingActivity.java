/*
 * Shows and edits measurement and camera-stream settings, then returns the choice to the launching
 * activity as a result and saves it to private shared preferences. onCreate reads the current
 * values from the launching intent's extras and checks the matching radios. When the WiFiORIMAGE
 * extra is true, it first passes the SettingContent text to applySettingContent, which parses a
 * resolution list, a frame rate and brightness and contrast defaults from it, and installs the
 * camera-related listeners. Every radio-group and button handler except the Internet button
 * updates a field, writes all settings to preferences, sets a result carrying an operation code
 * and finishes, so one choice closes the screen.
 */
package com.norvitro.june.micfiplus2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Every setting lives in a field so that any handler can save the whole set at once. The fields
 * start at the same defaults onCreate falls back to when an extra is missing: mm, 2 decimals, red,
 * font size 25 and line size 2.
 */
public class SettingActivity extends Activity {

    /**
     * Assigned in onCreate. The snap, rename and default buttons get click listeners only inside
     * applySettingContent, so they respond only in stream mode; onCreate disables them otherwise.
     */
    public Button snapButton;
    public Button renameButton;
    public Button internetButton;
    public Button defaultButton;
    public Button okButton;

    /**
     * Six resolution slots. onCreate hides them all, and applySettingContent shows and labels one
     * for each accepted resolution entry, in list order.
     */
    private RadioButton resolutionRadio1 = null;
    private RadioButton resolutionRadio2 = null;
    private RadioButton resolutionRadio3 = null;
    private RadioButton resolutionRadio4 = null;
    private RadioButton resolutionRadio5 = null;
    private RadioButton resolutionRadio6 = null;
    /**
     * Hidden in onCreate and shown with fixed labels by applySettingContent. The fps handler reads
     * the number before the space in the label.
     */
    private RadioButton fpsRadio1 = null;
    private RadioButton fpsRadio2 = null;
    private RadioButton fpsRadio3 = null;
    private RadioButton fpsRadio4 = null;
    private RadioButton fpsRadio5 = null;
    private RadioButton fpsRadio6 = null;
    private RadioButton unitRadio1 = null;
    private RadioButton unitRadio2 = null;
    private RadioButton unitRadio3 = null;
    private RadioButton unitRadio4 = null;
    private RadioButton decimalRadio1 = null;
    private RadioButton decimalRadio2 = null;
    private RadioButton decimalRadio3 = null;
    private RadioButton decimalRadio4 = null;
    private RadioButton colorRadio1 = null;
    private RadioButton colorRadio2 = null;
    private RadioButton colorRadio3 = null;
    private EditText lineSizeEdit = null;
    private EditText fontSizeEdit = null;

    /**
     * renameFlag and snapshotFlag hold 0 or 1. They come from the bRename and bSnapshot extras,
     * and their button handlers toggle them.
     */
    private int renameFlag = 0;
    /**
     * Indexes the full resolutionList, counting entries without ",1," as well, not the radio
     * position. It is sent as the currentresolution extra.
     */
    private int resolutionIndex = 0;
    /**
     * Parsed from the setting content, then replaced by the number on a pressed fps radio.
     */
    private int fpsValue = 0;
    private int snapshotFlag = 0;
    private int defaultProperty = 0;
    /**
     * Filled from the two brace blocks of the control list by applySettingContent and saved with
     * every write. They stay 0 when the screen opens without setting content.
     */
    private int defaultBrightnessId = 0;
    private int defaultBrightnessValue = 0;
    private int defaultContrastId = 0;
    private int defaultContrastValue = 0;

    public String currentUnit = "mm";
    public int currentDecimal = 2;
    public int currentColor = Color.RED;
    public int currentFontSize = 25;
    public int currentLineSize = 2;
    public boolean wifiOrImage = false; // true: results go to MjpegActivity, false: to MeasureActivity
    /**
     * Opened in onCreate before any handler can run. Each handler writes the same eleven keys
     * through it, so a new key has to be added to every copy of that block.
     */
    SharedPreferences preferences = null;

    /**
     * Raw camera-list entries split on "#". They are kept after parsing so the resolution handler
     * can map a label back to an index.
     */
    private String[] resolutionList = null;

    /**
     * Needs every view already found by onCreate, because it writes to the radios and installs
     * listeners on the buttons. If a searched marker is absent, indexOf returns -1 and substring
     * throws. The text must therefore contain var cameraList, var ctrlList, var video_frame_save,
     * var only_stream and a bracketed list holding two brace blocks.
     */
    public void applySettingContent(String iContent) {
        String settingContent = null;
        String[] arrayParts = null;
        int currentIndex = 0;
        int currentWidth;
        int currentHeight;
        int beginIndex = iContent.indexOf("var cameraList = ");
        int endIndex = iContent.indexOf("var ctrlList");

        settingContent = iContent.substring(beginIndex, endIndex);
        // Spaces are removed only from this camera-list slice, so the quoted width, height and
        // list values below parse without spaces.
        settingContent = settingContent.replace(" ","");

        // Only the first three statements are used. Part 0 is the resolution list and parts 1 and
        // 2 are the current width and height. Each part keeps only the text between its first and
        // last double quote; for example, h="480" becomes 480.
        arrayParts = settingContent.split(";");
        for(int i=0; i<3; i++){
            beginIndex = arrayParts[i].indexOf("\"");
            endIndex = arrayParts[i].lastIndexOf("\"");
            arrayParts[i] = arrayParts[i].substring(beginIndex+1, endIndex);
        }

        resolutionList = arrayParts[0].split("#");
        currentWidth = Integer.parseInt(arrayParts[1]);
        currentHeight = Integer.parseInt(arrayParts[2]);

        // An entry gets a radio only if it contains ",1," and its field at index 2 lies between
        // 320 and 1280 inclusive. Fields a,1,640,480 give the label 640X480, while a width of 1920
        // is skipped. Field 2 must parse as an integer or parseInt throws.
        for(String resolutionPart : resolutionList){
            if(resolutionPart.contains(",1,")){
                String[] substring = resolutionPart.split(",");

                if(Integer.parseInt(substring[2]) <= 1280 && Integer.parseInt(substring[2]) >= 320) {
                    // Only six radios exist, so later matching entries are not shown.
                    if (currentIndex == 0) {
                        resolutionRadio1.setVisibility(View.VISIBLE);
                        resolutionRadio1.setText(substring[2] + "X" + substring[3]);
                    } else if (currentIndex == 1) {
                        resolutionRadio2.setText(substring[2] + "X" + substring[3]);
                        resolutionRadio2.setVisibility(View.VISIBLE);
                    } else if (currentIndex == 2) {
                        resolutionRadio3.setText(substring[2] + "X" + substring[3]);
                        resolutionRadio3.setVisibility(View.VISIBLE);
                    } else if (currentIndex == 3) {
                        resolutionRadio4.setText(substring[2] + "X" + substring[3]);
                        resolutionRadio4.setVisibility(View.VISIBLE);
                    } else if (currentIndex == 4) {
                        resolutionRadio5.setText(substring[2] + "X" + substring[3]);
                        resolutionRadio5.setVisibility(View.VISIBLE);
                    } else if (currentIndex == 5) {
                        resolutionRadio6.setText(substring[2] + "X" + substring[3]);
                        resolutionRadio6.setVisibility(View.VISIBLE);
                    }
                    currentIndex++;
                }
            }
        }

        // The frame rate is the text between the first and last double quote that lie between var
        // video_frame_save and var only_stream. This slice keeps its spaces, so the quoted text
        // must be digits only for parseInt.
        beginIndex = iContent.indexOf("var video_frame_save");
        endIndex = iContent.indexOf("var only_stream");
        String rateContent = iContent.substring(beginIndex, endIndex);
        beginIndex = rateContent.indexOf("\"");
        endIndex = rateContent.lastIndexOf("\"");

        fpsValue = Integer.parseInt(rateContent.substring(beginIndex+1, endIndex));

        // All six fps radios are shown, whatever the number of resolutions. The labels are fixed
        // from 30 down to 5.
        for(currentIndex=0; currentIndex < 6; currentIndex++){
            if (currentIndex == 0) {
                fpsRadio1.setText("30 fps");
                fpsRadio1.setVisibility(View.VISIBLE);
            } else if (currentIndex == 1) {
                fpsRadio2.setText("25 fps");
                fpsRadio2.setVisibility(View.VISIBLE);
            } else if (currentIndex == 2) {
                fpsRadio3.setText("20 fps");
                fpsRadio3.setVisibility(View.VISIBLE);
            } else if (currentIndex == 3) {
                fpsRadio4.setText("15 fps");
                fpsRadio4.setVisibility(View.VISIBLE);
            } else if (currentIndex == 4) {
                fpsRadio5.setText("10 fps");
                fpsRadio5.setVisibility(View.VISIBLE);
            } else if (currentIndex == 5) {
                fpsRadio6.setText("5 fps");
                fpsRadio6.setVisibility(View.VISIBLE);
            }
        }

        // Registered before the initial setChecked calls further down, so those calls also fire
        // this listener. The isPressed test makes them return early instead of closing the screen.
        RadioGroup groupR = findViewById(R.id.resolutionradiogroup);
        groupR.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener(){
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        RadioButton rb = findViewById(checkedId);
                        if(rb.isPressed() == false){
                            return;
                        }
                        String resolutionText = rb.getText().toString();
                        // Splitting 640X480 on X gives 640 and 480. An entry matches when it
                        // contains ",1," and both numbers as substrings. The loop does not break,
                        // so each matching entry sets a result and calls finish, and the last
                        // setResult is the one delivered.
                        String[] sParts = resolutionText.split("X");
                        for(int i=0; i < resolutionList.length; i++){
                            if(resolutionList[i].contains(",1,") && resolutionList[i].contains(sParts[0]) && resolutionList[i].contains(sParts[1])){
                                resolutionIndex = i;

                                // All fields are written, not just the changed one, so the stored
                                // set always matches the screen's current values. apply writes to
                                // disk asynchronously.
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putInt("bRename", renameFlag);
                                editor.putInt("bSnapshot", snapshotFlag);
                                editor.putInt("currentdecimal", currentDecimal);
                                editor.putInt("currentcolor", currentColor);
                                editor.putInt("currentfontsize", currentFontSize);
                                editor.putInt("currentlinesize",currentLineSize);
                                editor.putString("currentunit", currentUnit);
                                editor.putInt("defualtbrightnessid", defaultBrightnessId);
                                editor.putInt("defualtBrightnessvalue", defaultBrightnessValue);
                                editor.putInt("defualtContractid", defaultContrastId);
                                editor.putInt("defualtContractvalue", defaultContrastValue);
                                editor.apply();

                                // Operation 1 marks a resolution change. The current fps travels
                                // with it so the result carries both stream settings.
                                Intent data = new Intent(SettingActivity.this, MjpegActivity.class);
                                data.putExtra("operation", 1);
                                data.putExtra("currentresolution", resolutionIndex);
                                data.putExtra("currentfps", fpsValue);
                                data.putExtra("defaultProperty", defaultProperty);
                                setResult(RESULT_OK, data);
                                finish();
                            }
                        }
                    }
                }
        );

        RadioGroup groupF = findViewById(R.id.rateradiogroup);
        groupF.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener(){
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        RadioButton rb = findViewById(checkedId);
                        if(rb.isPressed() == false){
                            return;
                        }
                        // The label "15 fps" split on the space gives 15. resolutionIndex here is
                        // still the one found by the last loop of this method, because picking a
                        // resolution would already have closed the screen.
                        String fpsText = rb.getText().toString();
                        String[] sParts = fpsText.split(" ");
                        fpsValue = Integer.parseInt(sParts[0]);

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("bRename", renameFlag);
                        editor.putInt("bSnapshot", snapshotFlag);
                        editor.putInt("currentdecimal", currentDecimal);
                        editor.putInt("currentcolor", currentColor);
                        editor.putInt("currentfontsize", currentFontSize);
                        editor.putInt("currentlinesize",currentLineSize);
                        editor.putString("currentunit", currentUnit);
                        editor.putInt("defualtbrightnessid", defaultBrightnessId);
                        editor.putInt("defualtBrightnessvalue", defaultBrightnessValue);
                        editor.putInt("defualtContractid", defaultContrastId);
                        editor.putInt("defualtContractvalue", defaultContrastValue);
                        editor.apply();

                        Intent data = new Intent(SettingActivity.this, MjpegActivity.class);
                        // Operation 2 marks a frame-rate change.
                        data.putExtra("operation", 2);
                        data.putExtra("currentresolution", resolutionIndex);
                        data.putExtra("currentfps", fpsValue);
                        data.putExtra("defaultProperty", defaultProperty);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
        );

        // The control list is cut between the first "[" and the first "]" anywhere in the content.
        // In the first brace block, which is brightness, comma field 1 gives the id and field 6
        // the value. Each is the piece after the first colon with its first two characters and
        // last character dropped; a six-character piece keeps characters 2 to 4.
        beginIndex = iContent.indexOf("[");
        endIndex = iContent.indexOf("]");
        String tempString = iContent.substring(beginIndex+1, endIndex);   // -[]-
        beginIndex = tempString.indexOf("{");
        endIndex = tempString.indexOf("}");
        String tempStringBrightness = tempString.substring(beginIndex+1, endIndex);    // -{}-
        String[] sBrightnessParts = tempStringBrightness.split(",");
        String[] sTemp = sBrightnessParts[1].split(":");
        defaultBrightnessId = Integer.parseInt(sTemp[1].substring(2,sTemp[1].length() - 1));
        sTemp = sBrightnessParts[6].split(":");
        defaultBrightnessValue = Integer.parseInt(sTemp[1].substring(2,sTemp[1].length() - 1));

        // Searching from the first block's "}" finds the next "{", and endIndex+1 skips that same
        // "}" so the next "}" closes the second block. That second block is contrast, and its
        // fields 1 and 6 are read the same way.
        beginIndex = tempString.indexOf("{", endIndex);
        endIndex = tempString.indexOf("}", endIndex+1);
        String tempStringContrast = tempString.substring(beginIndex+1, endIndex);    // -{}-
        String[] sContrastParts = tempStringContrast.split(",");
        sTemp = sContrastParts[1].split(":");
        defaultContrastId = Integer.parseInt(sTemp[1].substring(2,sTemp[1].length() - 1));
        sTemp = sContrastParts[6].split(":");
        defaultContrastValue = Integer.parseInt(sTemp[1].substring(2,sTemp[1].length() - 1));

        snapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between 0 and 1 and closes with operation 3. The button text is set only
                // in onCreate, from the bSnapshot extra.
                snapshotFlag = snapshotFlag == 0 ? 1 : 0;
                SharedPreferences.Editor editor= preferences.edit();
                editor.putInt("bRename", renameFlag);
                editor.putInt("bSnapshot", snapshotFlag);
                editor.putInt("currentdecimal", currentDecimal);
                editor.putInt("currentcolor", currentColor);
                editor.putInt("currentfontsize", currentFontSize);
                editor.putInt("currentlinesize",currentLineSize);
                editor.putString("currentunit", currentUnit);
                editor.putInt("defualtbrightnessid", defaultBrightnessId);
                editor.putInt("defualtBrightnessvalue", defaultBrightnessValue);
                editor.putInt("defualtContractid", defaultContrastId);
                editor.putInt("defualtContractvalue", defaultContrastValue);
                editor.apply();

                Intent data = new Intent(SettingActivity.this, MjpegActivity.class);
                data.putExtra("operation", 3);
                data.putExtra("currentresolution", resolutionIndex);
                data.putExtra("currentfps", fpsValue);
                data.putExtra("defaultProperty", defaultProperty);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between 0 and 1 and closes with operation 0, the same code the unit,
                // decimal, color and OK paths send in stream mode.
                renameFlag = renameFlag == 0 ? 1 : 0;
                SharedPreferences.Editor editor= preferences.edit();
                editor.putInt("bRename", renameFlag);
                editor.putInt("bSnapshot", snapshotFlag);
                editor.putInt("currentdecimal", currentDecimal);
                editor.putInt("currentcolor", currentColor);
                editor.putInt("currentfontsize", currentFontSize);
                editor.putInt("currentlinesize",currentLineSize);
                editor.putString("currentunit", currentUnit);
                editor.putInt("defualtbrightnessid", defaultBrightnessId);
                editor.putInt("defualtBrightnessvalue", defaultBrightnessValue);
                editor.putInt("defualtContractid", defaultContrastId);
                editor.putInt("defualtContractvalue", defaultContrastValue);
                editor.apply();

                Intent data = new Intent(SettingActivity.this, MjpegActivity.class);
                data.putExtra("operation", 0);
                data.putExtra("currentresolution", resolutionIndex);
                data.putExtra("currentfps", fpsValue);
                data.putExtra("defaultProperty", defaultProperty);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        internetButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts InternetActivity without setting a result or finishing, so the settings
                // screen stays open underneath.
                Intent internetIntent = new Intent(SettingActivity.this, InternetActivity.class);
                startActivity(internetIntent);
            }
        });

        defaultButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the fields unchanged and sends operation 4. No field is reset here.
                SharedPreferences.Editor editor= preferences.edit();
                editor.putInt("bRename", renameFlag);
                editor.putInt("bSnapshot", snapshotFlag);
                editor.putInt("currentdecimal", currentDecimal);
                editor.putInt("currentcolor", currentColor);
                editor.putInt("currentfontsize", currentFontSize);
                editor.putInt("currentlinesize",currentLineSize);
                editor.putString("currentunit", currentUnit);
                editor.putInt("defualtbrightnessid", defaultBrightnessId);
                editor.putInt("defualtBrightnessvalue", defaultBrightnessValue);
                editor.putInt("defualtContractid", defaultContrastId);
                editor.putInt("defualtContractvalue", defaultContrastValue);
                editor.apply();

                Intent data = new Intent(SettingActivity.this, MjpegActivity.class);
                data.putExtra("operation", 4);
                data.putExtra("currentresolution", resolutionIndex);
                data.putExtra("currentfps", fpsValue);
                data.putExtra("defaultProperty", defaultProperty);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        // Checks each radio whose label contains both the current width and height as text, so 640
        // and 480 check 640X480. These calls fire the resolution listener, which the isPressed
        // test ignores.
        for(int i=0; i<6; i++){
            if(i == 0 && resolutionRadio1 != null){
                String cString = resolutionRadio1.getText().toString();
                if(cString.contains(String.valueOf(currentWidth)) && cString.contains(String.valueOf(currentHeight))){
                    resolutionRadio1.setChecked(true);
                }
            }
            if(i == 1 && resolutionRadio2 != null){
                String cString = resolutionRadio2.getText().toString();
                if(cString.contains(String.valueOf(currentWidth)) && cString.contains(String.valueOf(currentHeight))){
                    resolutionRadio2.setChecked(true);
                }
            }
            if(i == 2 && resolutionRadio3 != null){
                String cString = resolutionRadio3.getText().toString();
                if(cString.contains(String.valueOf(currentWidth)) && cString.contains(String.valueOf(currentHeight))){
                    resolutionRadio3.setChecked(true);
                }
            }
            if(i == 3 && resolutionRadio4 != null){
                String cString = resolutionRadio4.getText().toString();
                if(cString.contains(String.valueOf(currentWidth)) && cString.contains(String.valueOf(currentHeight))){
                    resolutionRadio4.setChecked(true);
                }
            }
            if(i == 4 && resolutionRadio5 != null){
                String cString = resolutionRadio5.getText().toString();
                if(cString.contains(String.valueOf(currentWidth)) && cString.contains(String.valueOf(currentHeight))){
                    resolutionRadio5.setChecked(true);
                }
            }
            if(i == 5 && resolutionRadio6 != null){
                String cString = resolutionRadio6.getText().toString();
                if(cString.contains(String.valueOf(currentWidth)) && cString.contains(String.valueOf(currentHeight))) {
                    resolutionRadio6.setChecked(true);
                }
            }
        }

        // Matching is by substring, so several labels can match and setChecked runs on each in
        // order. For example, fpsValue 5 matches "25 fps" and then "5 fps".
        for(int i=0; i<6; i++){
            if(i == 0 && fpsRadio1 != null){
                String fString = fpsRadio1.getText().toString();
                if(fString.contains(String.valueOf(fpsValue))){
                    fpsRadio1.setChecked(true);
                }
            }
            if(i == 1 && fpsRadio2 != null){
                String fString = fpsRadio2.getText().toString();
                if(fString.contains(String.valueOf(fpsValue))){
                    fpsRadio2.setChecked(true);
                }
            }
            if(i == 2 && fpsRadio3 != null){
                String fString = fpsRadio3.getText().toString();
                if(fString.contains(String.valueOf(fpsValue))){
                    fpsRadio3.setChecked(true);
                }
            }
            if(i == 3 && fpsRadio4 != null){
                String fString = fpsRadio4.getText().toString();
                if(fString.contains(String.valueOf(fpsValue))){
                    fpsRadio4.setChecked(true);
                }
            }
            if(i == 4 && fpsRadio5 != null){
                String fString = fpsRadio5.getText().toString();
                if(fString.contains(String.valueOf(fpsValue))){
                    fpsRadio5.setChecked(true);
                }
            }
            if(i == 5 && fpsRadio6 != null){
                String fString = fpsRadio6.getText().toString();
                if(fString.contains(String.valueOf(fpsValue))){
                    fpsRadio6.setChecked(true);
                }
            }
        }

        // Takes the first entry of the full list that contains ",1," and both current dimensions.
        // If no entry matches, resolutionIndex keeps its earlier value, 0 on first open.
        for(int i=0; i < resolutionList.length; i++) {
            if (resolutionList[i].contains(",1,") && resolutionList[i].contains(String.valueOf(currentWidth)) && resolutionList[i].contains(String.valueOf(currentHeight))) {
                resolutionIndex = i;
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or Android throws when the
        // feature is requested.
        requestWindowFeature(android.view.Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_setting);

        snapButton = findViewById(R.id.radioSnapButton);
        renameButton= findViewById(R.id.radioRenameButton);
        internetButton = findViewById(R.id.radioInternetButton);
        defaultButton = findViewById(R.id.radioDefaultButton);
        okButton = findViewById(R.id.OKButton);

        // Opened before applySettingContent runs, so every handler installed there can save.
        preferences = getSharedPreferences("HiviewPlus3Preferences", MODE_PRIVATE);

        resolutionRadio1 = findViewById(R.id.resolutionradio1);
        // All resolution and fps radios start invisible. Only applySettingContent reveals them, so
        // without setting content they stay hidden.
        resolutionRadio1.setVisibility(View.INVISIBLE);
        resolutionRadio2 = findViewById(R.id.resolutionradio2);
        resolutionRadio2.setVisibility(View.INVISIBLE);
        resolutionRadio3 = findViewById(R.id.resolutionradio3);
        resolutionRadio3.setVisibility(View.INVISIBLE);
        resolutionRadio4 = findViewById(R.id.resolutionradio4);
        resolutionRadio4.setVisibility(View.INVISIBLE);
        resolutionRadio5 = findViewById(R.id.resolutionradio5);
        resolutionRadio5.setVisibility(View.INVISIBLE);
        resolutionRadio6 = findViewById(R.id.resolutionradio6);
        resolutionRadio6.setVisibility(View.INVISIBLE);

        fpsRadio1 = findViewById(R.id.fpsradio1);
        fpsRadio1.setVisibility(View.INVISIBLE);
        fpsRadio2 = findViewById(R.id.fpsradio2);
        fpsRadio2.setVisibility(View.INVISIBLE);
        fpsRadio3 = findViewById(R.id.fpsradio3);
        fpsRadio3.setVisibility(View.INVISIBLE);
        fpsRadio4 = findViewById(R.id.fpsradio4);
        fpsRadio4.setVisibility(View.INVISIBLE);
        fpsRadio5 = findViewById(R.id.fpsradio5);
        fpsRadio5.setVisibility(View.INVISIBLE);
        fpsRadio6 = findViewById(R.id.fpsradio6);
        fpsRadio6.setVisibility(View.INVISIBLE);

        unitRadio1 = findViewById(R.id.unitradio1);
        unitRadio2 = findViewById(R.id.unitradio2);
        unitRadio3 = findViewById(R.id.unitradio3);
        unitRadio4 = findViewById(R.id.unitradio4);

        decimalRadio1= findViewById(R.id.decimalradio1);
        decimalRadio2 = findViewById(R.id.decimalradio2);
        decimalRadio3 = findViewById(R.id.decimalradio3);
        decimalRadio4 = findViewById(R.id.decimalradio4);

        colorRadio1= findViewById(R.id.colorradio1);
        colorRadio2 = findViewById(R.id.colorradio2);
        colorRadio3 = findViewById(R.id.colorradio3);

        lineSizeEdit = findViewById(R.id.line_edit_size);
        lineSizeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole field on each change. Empty text keeps the previous value, and
                // text that is not an integer makes parseInt throw NumberFormatException. The
                // setText calls later in onCreate also pass through here.
                String str = lineSizeEdit.getText().toString();
                if(str != null && str.length() != 0){
                    currentLineSize = Integer.parseInt(str);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        fontSizeEdit = findViewById(R.id.font_edit_size);
        fontSizeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as the line-size field, but updating currentFontSize.
                String str = fontSizeEdit.getText().toString();
                if(str != null && str.length() != 0){
                    currentFontSize = Integer.parseInt(str);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Intent intent = getIntent();
        // The mode is decided first because applySettingContent runs only when it is true and the
        // disabling block below runs only when it is false.
        wifiOrImage = intent.getBooleanExtra("WiFiORIMAGE", false);
        if(wifiOrImage){
            // Runs after all the findViewById calls above, since it fills radios and installs
            // button listeners. A missing SettingContent extra gives null, and the first indexOf
            // then throws NullPointerException.
            applySettingContent(intent.getStringExtra("SettingContent"));
        }

        renameFlag = intent.getIntExtra("bRename",0);
        // A flag of 0 shows the Openrename text; any other value shows Closerename.
        renameButton.setText(renameFlag == 0 ? R.string.Openrename : R.string.Closerename);

        snapshotFlag = intent.getIntExtra("bSnapshot", 0);
        snapButton.setText(snapshotFlag == 0 ? R.string.Opensnapshot : R.string.Closesnapshot);

        // Decimals 2 to 5 check decimalRadio1 to decimalRadio4. Any other value leaves no decimal
        // radio checked.
        currentDecimal = intent.getIntExtra("currentdecimal", 2);
        if(currentDecimal == 2){
            decimalRadio1.setChecked(true);
        }else if(currentDecimal == 3){
            decimalRadio2.setChecked(true);
        }else if(currentDecimal == 4){
            decimalRadio3.setChecked(true);
        }else if(currentDecimal == 5){
            decimalRadio4.setChecked(true);
        }

        // Only RED, GREEN and BLUE check a radio; any other color leaves none checked.
        currentColor = intent.getIntExtra("currentcolor", Color.RED);
        if(currentColor == Color.RED){
            colorRadio1.setChecked(true);
        }else if(currentColor == Color.GREEN){
            colorRadio2.setChecked(true);
        }else if(currentColor == Color.BLUE){
            colorRadio3.setChecked(true);
        }

        // Setting the text fires the watchers above, which parse it back into the same fields.
        currentLineSize = intent.getIntExtra("currentlinesize",2);
        lineSizeEdit.setText(Integer.toString(currentLineSize));
        currentFontSize = intent.getIntExtra("currentfontsize",25);
        fontSizeEdit.setText(Integer.toString(currentFontSize));

        // A missing unit falls back to mm. The names compared here have to equal the unit radio
        // labels, because the unit handler stores the label text itself as the unit.
        currentUnit = intent.getStringExtra("currentunit");
        if(currentUnit == null){
            currentUnit = "mm";
        }
        if(currentUnit.equals("um")){
            unitRadio1.setChecked(true);
        }else if(currentUnit.equals("mm")){
            unitRadio2.setChecked(true);
        }else if(currentUnit.equals("mil")){
            unitRadio3.setChecked(true);
        }else if(currentUnit.equals("inch")){
            unitRadio4.setChecked(true);
        }

        // Without setting content the camera controls are disabled. The snap, rename and default
        // buttons also have no listeners in this mode.
        if(!wifiOrImage){
            resolutionRadio1.setEnabled(false);
            resolutionRadio2.setEnabled(false);
            resolutionRadio3.setEnabled(false);
            resolutionRadio4.setEnabled(false);
            resolutionRadio5.setEnabled(false);
            resolutionRadio6.setEnabled(false);

            fpsRadio1.setEnabled(false);
            fpsRadio2.setEnabled(false);
            fpsRadio3.setEnabled(false);
            fpsRadio4.setEnabled(false);
            fpsRadio5.setEnabled(false);
            fpsRadio6.setEnabled(false);

            snapButton.setEnabled(false);
            renameButton.setEnabled(false);
            internetButton.setEnabled(false);
            defaultButton.setEnabled(false);
        }

        // Registered after the restoring setChecked calls above, so those never reach it. The
        // isPressed test still drops any change that did not come from a press.
        RadioGroup mGroup = findViewById(R.id.unitradiogroup);
        mGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener(){
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        RadioButton rb = findViewById(checkedId);
                        if(rb.isPressed() == false){
                            return;
                        }
                        currentUnit = rb.getText().toString();

                        SharedPreferences.Editor editor= preferences.edit();
                        editor.putInt("bRename", renameFlag);
                        editor.putInt("bSnapshot", snapshotFlag);
                        editor.putInt("currentdecimal", currentDecimal);
                        editor.putInt("currentcolor", currentColor);
                        editor.putInt("currentfontsize", currentFontSize);
                        editor.putInt("currentlinesize",currentLineSize);
                        editor.putString("currentunit", currentUnit);
                        editor.putInt("defualtbrightnessid", defaultBrightnessId);
                        editor.putInt("defualtBrightnessvalue", defaultBrightnessValue);
                        editor.putInt("defualtContractid", defaultContrastId);
                        editor.putInt("defualtContractvalue", defaultContrastValue);
                        editor.apply();

                        Intent data = null;
                        // In stream mode the camera extras go back with operation 0. In image mode
                        // the result intent carries no extras, so the new values are passed on
                        // only through the preferences written above.
                        if(wifiOrImage == true){
                            data = new Intent(SettingActivity.this, MjpegActivity.class);
                            data.putExtra("operation", 0);
                            data.putExtra("currentresolution", resolutionIndex);
                            data.putExtra("currentfps", fpsValue);
                            data.putExtra("defaultProperty", defaultProperty);
                        }else{
                            data = new Intent(SettingActivity.this, MeasureActivity.class);
                        }
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
        );

        mGroup = findViewById(R.id.decimalradiogroup);
        mGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        RadioButton rb = findViewById(checkedId);
                        if(rb.isPressed() == false){
                            return;
                        }

                        // The number of digits after the point gives the count, so "0.000" gives
                        // 3. Any other label falls back to 2.
                        String currentText = rb.getText().toString();
                        if(currentText.equals("0.00")){
                            currentDecimal = 2;
                        }else if(currentText.equals("0.000")){
                            currentDecimal = 3;
                        }else if(currentText.equals("0.0000")){
                            currentDecimal = 4;
                        }else if(currentText.equals("0.00000")){
                            currentDecimal = 5;
                        }else{
                            currentDecimal = 2;
                        }

                        SharedPreferences.Editor editor= preferences.edit();
                        editor.putInt("bRename", renameFlag);
                        editor.putInt("bSnapshot", snapshotFlag);
                        editor.putInt("currentdecimal", currentDecimal);
                        editor.putInt("currentcolor", currentColor);
                        editor.putInt("currentfontsize", currentFontSize);
                        editor.putInt("currentlinesize",currentLineSize);
                        editor.putString("currentunit", currentUnit);
                        editor.putInt("defualtbrightnessid", defaultBrightnessId);
                        editor.putInt("defualtBrightnessvalue", defaultBrightnessValue);
                        editor.putInt("defualtContractid", defaultContrastId);
                        editor.putInt("defualtContractvalue", defaultContrastValue);
                        editor.apply();

                        Intent data = null;
                        if(wifiOrImage == true){
                            data = new Intent(SettingActivity.this, MjpegActivity.class);
                            data.putExtra("operation", 0);
                            data.putExtra("currentresolution", resolutionIndex);
                            data.putExtra("currentfps", fpsValue);
                            data.putExtra("defaultProperty", defaultProperty);
                        }else{
                            data = new Intent(SettingActivity.this, MeasureActivity.class);
                        }
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
        );

        mGroup = findViewById(R.id.colorradiogroup);
        mGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener(){
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        RadioButton rb = findViewById(checkedId);
                        if(rb.isPressed() == false){
                            return;
                        }

                        // Only Red and Green are matched by name; every other label becomes
                        // Color.BLUE.
                        String currentText = rb.getText().toString();
                        if(currentText.equals("Red")){
                            currentColor = Color.RED;
                        }else if(currentText.equals("Green")){
                            currentColor = Color.GREEN;
                        }else{
                            currentColor = Color.BLUE;
                        }

                        SharedPreferences.Editor editor= preferences.edit();
                        editor.putInt("bRename", renameFlag);
                        editor.putInt("bSnapshot", snapshotFlag);
                        editor.putInt("currentdecimal", currentDecimal);
                        editor.putInt("currentcolor", currentColor);
                        editor.putInt("currentfontsize", currentFontSize);
                        editor.putInt("currentlinesize",currentLineSize);
                        editor.putString("currentunit", currentUnit);
                        editor.putInt("defualtbrightnessid", defaultBrightnessId);
                        editor.putInt("defualtBrightnessvalue", defaultBrightnessValue);
                        editor.putInt("defualtContractid", defaultContrastId);
                        editor.putInt("defualtContractvalue", defaultContrastValue);
                        editor.apply();

                        Intent data = null;
                        if(wifiOrImage == true){
                            data = new Intent(SettingActivity.this, MjpegActivity.class);
                            data.putExtra("operation", 0);
                            data.putExtra("currentresolution", resolutionIndex);
                            data.putExtra("currentfps", fpsValue);
                            data.putExtra("defaultProperty", defaultProperty);
                        }else{
                            data = new Intent(SettingActivity.this, MeasureActivity.class);
                        }
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
        );

        // Saves the fields as they stand. This is the path that stores typed line and font sizes,
        // because the text watchers only update fields.
        okButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor= preferences.edit();
                editor.putInt("bRename", renameFlag);
                editor.putInt("bSnapshot", snapshotFlag);
                editor.putInt("currentdecimal", currentDecimal);
                editor.putInt("currentcolor", currentColor);
                editor.putInt("currentfontsize", currentFontSize);
                editor.putInt("currentlinesize",currentLineSize);
                editor.putString("currentunit", currentUnit);
                editor.putInt("defualtbrightnessid", defaultBrightnessId);
                editor.putInt("defualtBrightnessvalue", defaultBrightnessValue);
                editor.putInt("defualtContractid", defaultContrastId);
                editor.putInt("defualtContractvalue", defaultContrastValue);
                editor.apply();

                Intent data = null;
                if(wifiOrImage == true){
                    data = new Intent(SettingActivity.this, MjpegActivity.class);
                    data.putExtra("operation", 0);
                    data.putExtra("currentresolution", resolutionIndex);
                    data.putExtra("currentfps", fpsValue);
                    data.putExtra("defaultProperty", defaultProperty);
                }else{
                    data = new Intent(SettingActivity.this, MeasureActivity.class);
                }
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item){
        int id = item.getItemId();
        if(id == android.R.id.home){
            Intent data = getIntent();
            setResult(RESULT_OK, data);
            finish();
        }
        return super.onMenuItemSelected(featureId, item);
    }
}
