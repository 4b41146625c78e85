/*
 * Checks SettingActivity in both of its modes. Image mode is reached with MeasureActivity's
 * SETTING button; there the camera controls are disabled and choices go into the preferences.
 * Camera mode is reached through MjpegActivity after it fetches /setting.js from the CameraStandIn
 * server; there choices come back as an operation code. Helpers open each path, read texts and
 * radios, and take the result only after asserting the screen has finished. The last test builds a
 * camera-mode screen straight from a hand-written settings text, to show which resolutions are
 * offered and how they are indexed.
 */
package com.norvitro.june.micfiplus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import camera.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The settings screen, reached as the app reaches it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingActivityTest {
    private HttpServer camera;

    /** Taps a radio as a finger does: the screen's listeners take only pressed radios. */
    static void tap(CompoundButton radio) {
        radio.setPressed(true);
        radio.performClick();
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, on the same file the activities use.
        return RuntimeEnvironment.getApplication().getSharedPreferences("HiviewPlus3Preferences", 0);
    }

    /** Image mode, from the measure screen's SETTING button. */
    private static SettingActivity fromTheMeasureScreen() throws InterruptedException {
        MeasureActivity measure = MeasureActivityTest.openFromTheLauncher();
        MeasureActivityTest.press(measure, R.id.ButtonSETTING);
        // The measure screen starts the settings screen for a result, so its intent is taken from
        // the recorded for-result starts.
        Intent started = shadowOf(measure).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingActivity.class, started).setup().get();
    }

    private static SettingActivity fromTheCameraScreen() throws InterruptedException {
        return MjpegActivityTest.openSettings(MjpegActivityTest.launch());
    }

    private static String text(SettingActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private static boolean checked(SettingActivity settings, int id) {
        return ((RadioButton) settings.findViewById(id)).isChecked();
    }

    private static Intent result(SettingActivity settings) {
        // The result intent is read only after the screen has finished, which is when it is final.
        assertTrue(settings.isFinishing());
        return shadowOf(settings).getResultIntent();
    }

    @Before
    public void startCamera() throws Exception {
        camera = CameraStandIn.start(Uri.parse(MjpegActivityTest.cameraAddress()).getPort());
    }

    @After
    public void stopCamera() {
        camera.stop(0);
    }

    @Test
    public void imageModeShowsTheSavedValuesAndARadioSavesThemAll() throws Exception {
        // With these values, the checked radios must be unitradio4 for inch, decimalradio3 for 4
        // decimals and colorradio2 for green, with 7 in the line size field.
        prefs().edit().putString("currentunit", "inch").putInt("currentdecimal", 4)
                .putInt("currentcolor", Color.GREEN).putInt("currentlinesize", 7)
                .putInt("currentfontsize", 31).putInt("bSnapshot", 1).apply();
        SettingActivity settings = fromTheMeasureScreen();
        assertTrue(checked(settings, R.id.unitradio4) && checked(settings, R.id.decimalradio3)
                && checked(settings, R.id.colorradio2));
        assertEquals("7", text(settings, R.id.line_edit_size));
        int[] cameraControls = {R.id.resolutionradio1, R.id.fpsradio1, R.id.radioSnapButton,
                R.id.radioRenameButton, R.id.radioInternetButton, R.id.radioDefaultButton};
        for (int id : cameraControls) {
            assertFalse(settings.findViewById(id).isEnabled());
        }

        // Tapping one colour radio saves that colour and writes back every other value shown too.
        // The result intent is addressed to MeasureActivity.
        tap(settings.findViewById(R.id.colorradio3));
        assertEquals(MeasureActivity.class.getName(), result(settings).getComponent().getClassName());
        assertEquals(Color.BLUE, prefs().getInt("currentcolor", 0));
        assertEquals("inch", prefs().getString("currentunit", ""));
        assertEquals(4, prefs().getInt("currentdecimal", 0));
        assertEquals(31, prefs().getInt("currentfontsize", 0));
        assertEquals(1, prefs().getInt("bSnapshot", 0));
    }

    @Test
    public void okSavesTheTypedSizesAndAnEmptyFieldKeepsTheOldSize() throws Exception {
        SettingActivity settings = fromTheMeasureScreen();
        ((EditText) settings.findViewById(R.id.line_edit_size)).setText("5");
        ((EditText) settings.findViewById(R.id.font_edit_size)).setText("");
        settings.findViewById(R.id.OKButton).performClick();
        result(settings);
        assertEquals(5, prefs().getInt("currentlinesize", 0));
        assertEquals(25, prefs().getInt("currentfontsize", 0));
    }

    @Test
    public void cameraModeOffersTheCamerasResolutionsAndRates() throws Exception {
        SettingActivity settings = fromTheCameraScreen();
        // The server's camera offers two resolutions. The third radio is hidden instead of left
        // empty.
        assertEquals("640X480", text(settings, R.id.resolutionradio1));
        assertEquals("1280X720", text(settings, R.id.resolutionradio2));
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.resolutionradio3).getVisibility());
        // The camera's current resolution and rate start checked.
        assertTrue(checked(settings, R.id.resolutionradio1) && checked(settings, R.id.fpsradio1));
        // Two resolutions still offer every rate down to 5 fps.
        assertEquals("5 fps", text(settings, R.id.fpsradio6));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.fpsradio6).getVisibility());

        // The second rate radio returns operation 2 with 25 fps and addresses the result to
        // MjpegActivity.
        tap(settings.findViewById(R.id.fpsradio2));
        Intent result = result(settings);
        assertEquals(MjpegActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(2, result.getIntExtra("operation", -1));
        assertEquals(25, result.getIntExtra("currentfps", -1));
    }

    @Test
    public void snapshotAndRenameToggleAndDefaultSavesTheCamerasDefaults() throws Exception {
        MjpegActivity launcher = MjpegActivityTest.launch();
        SettingActivity settings = MjpegActivityTest.openSettings(launcher);
        assertEquals(settings.getString(R.string.Opensnapshot), text(settings, R.id.radioSnapButton));
        // The snapshot toggle returns operation 3. The next opening shows the Closesnapshot text,
        // so the flag was saved.
        settings.findViewById(R.id.radioSnapButton).performClick();
        assertEquals(3, result(settings).getIntExtra("operation", -1));
        MjpegActivityTest.returnResult(launcher, settings);

        settings = MjpegActivityTest.openSettings(launcher);
        assertEquals(settings.getString(R.string.Closesnapshot), text(settings, R.id.radioSnapButton));
        assertEquals(settings.getString(R.string.Openrename), text(settings, R.id.radioRenameButton));
        // The rename toggle returns operation 0, and the next opening shows Closerename.
        settings.findViewById(R.id.radioRenameButton).performClick();
        assertEquals(0, result(settings).getIntExtra("operation", -1));
        MjpegActivityTest.returnResult(launcher, settings);

        settings = MjpegActivityTest.openSettings(launcher);
        assertEquals(settings.getString(R.string.Closerename), text(settings, R.id.radioRenameButton));
        // The default button returns operation 4 after saving the ids and default values that the
        // camera's control list reports.
        settings.findViewById(R.id.radioDefaultButton).performClick();
        assertEquals(4, result(settings).getIntExtra("operation", -1));
        assertEquals(9963776, prefs().getInt("defualtbrightnessid", 0));
        assertEquals(0, prefs().getInt("defualtBrightnessvalue", -1));
        assertEquals(9963777, prefs().getInt("defualtContractid", 0));
        assertEquals(32, prefs().getInt("defualtContractvalue", 0));
    }

    @Test
    public void homeShowsAndReturnsWithoutSaving() throws Exception {
        SettingActivity settings = fromTheMeasureScreen();
        // Home is shown as up. Using it returns the intent it was started with and saves none of
        // the typed values.
        assertTrue((settings.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        ((EditText) settings.findViewById(R.id.line_edit_size)).setText("9");
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertEquals(settings.getIntent(), result(settings));
        assertFalse(prefs().contains("currentlinesize"));
    }

    @Test
    public void parseOffersWidths320To1280AndIndexesTheFullList() {
        // Of the five listed entries, only 320x240 and 1280x720 are offered. 1920 and 160 fall
        // outside 320 to 1280, and the 800x600 entry is left out as well.
        String content = "var cameraList = \"0,1,1920,1080#1,0,800,600#2,1,320,240#3,1,1280,720#4,1,160,120\";\n"
                + "var curWidth = \"1280\";\nvar curHeight = \"720\";\n"
                + "var ctrlList = [{name: \"Brightness\", id: \"11\", type: \"1\", min: \"0\", max: \"9\", step: \"1\", default: \"5\", value: \"2\"}, "
                + "{name: \"Contrast\", id: \"12\", type: \"1\", min: \"0\", max: \"9\", step: \"1\", default: \"6\", value: \"3\"}];\n"
                + "var video_frame_save = \"25\";\nvar only_stream = \"0\";\n";
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                new Intent().putExtra("WiFiORIMAGE", true).putExtra("SettingContent", content)).setup().get();
        assertEquals("320X240", text(settings, R.id.resolutionradio1));
        assertEquals("1280X720", text(settings, R.id.resolutionradio2));
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.resolutionradio3).getVisibility());
        // curWidth 1280 checks the second resolution radio, and video_frame_save 25 checks the
        // second rate radio.
        assertTrue(checked(settings, R.id.resolutionradio2) && checked(settings, R.id.fpsradio2));

        settings.findViewById(R.id.radioDefaultButton).performClick();
        // The resolution is reported by its index in the full list: 1280x720 is entry 3 even
        // though it is the second radio. The saved brightness and contrast are the default fields
        // 5 and 6, not the current values 2 and 3.
        assertEquals(3, result(settings).getIntExtra("currentresolution", -1));
        assertEquals(11, prefs().getInt("defualtbrightnessid", 0));
        assertEquals(5, prefs().getInt("defualtBrightnessvalue", 0));
        assertEquals(12, prefs().getInt("defualtContractid", 0));
        assertEquals(6, prefs().getInt("defualtContractvalue", 0));

        // The first screen has finished, so a new one is built from the same intent. Its first
        // radio, 320x240, reports index 2.
        settings = Robolectric.buildActivity(SettingActivity.class, settings.getIntent()).setup().get();
        tap(settings.findViewById(R.id.resolutionradio1));
        assertEquals(1, result(settings).getIntExtra("operation", -1));
        assertEquals(2, result(settings).getIntExtra("currentresolution", -1));
    }
}
