/*
 * Starts the CameraStandIn server on the port of the app's camera address before each test and
 * stops it after, then drives MjpegActivity from its launch intent. The activity does its network
 * work on its own thread and posts results to the main looper. waitUntil therefore polls a
 * condition while idling that looper, for at most 200 rounds of 25 ms, about five seconds. launch,
 * openSettings and returnResult are shared with the measure and settings tests, which reach their
 * screens the same way. cameraGet reads the server directly, to confirm what the app's commands
 * changed.
 */
package com.norvitro.june.micfiplus2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;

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
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** The camera screen against the camera stand-in, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MjpegActivityTest {
    private HttpServer camera;

    static String cameraAddress() {
        // This reads the same string resource that the activities use, so the tests and the app
        // agree on host and port.
        return RuntimeEnvironment.getApplication().getString(R.string.camera_address);
    }

    static String cameraGet(String path) {
        try (InputStream in = new URL(cameraAddress() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The exception is made unchecked so cameraGet can be used inside a BooleanSupplier
            // lambda.
            throw new UncheckedIOException(e);
        }
    }

    /** Runs what the camera thread posts to the UI thread until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The loop stops early once the condition holds. After 200 rounds the final assert fails
        // the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            // Idling runs whatever the camera thread has posted, such as the runnable that sets
            // picture and the image.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static int pictureWidth(MjpegActivity activity) {
        ImageView view = activity.findViewById(R.id.mjpegview);
        // Returns 0 while nothing is shown. Otherwise the drawable set by setImageBitmap is read
        // as a BitmapDrawable.
        return view.getDrawable() == null ? 0 : ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    /** The launcher, started as Android starts it, once its first picture shows. */
    static MjpegActivity launch() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        // The intent comes from the package manager, as a launcher gets it. The assert checks that
        // the manifest's launcher activity is MjpegActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MjpegActivity.class.getName(), launch.getComponent().getClassName());
        MjpegActivity activity = Robolectric.buildActivity(MjpegActivity.class, launch).setup().get();
        // A width above 0 means the first snapshot was fetched, decoded and shown.
        waitUntil(() -> pictureWidth(activity) > 0);
        return activity;
    }

    /** Taps the settings button and opens the settings screen that it asks for. */
    static SettingActivity openSettings(MjpegActivity activity) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.MjpegSettingButton).performClick();
        // The settings screen is started only after /setting.js has been fetched on the camera
        // thread, so the test waits for the recorded intent. peek leaves it in place, and get then
        // takes it.
        waitUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent started = shadow.getNextStartedActivityForResult().intent;
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, started).setup().get();
    }

    /** Hands the finished settings screen's result back to the camera screen. */
    static void returnResult(MjpegActivity activity, SettingActivity settings) {
        assertTrue(settings.isFinishing());
        // receiveResult finds the request by the intent the settings screen was started with.
        shadowOf(activity).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
    }

    @Before
    public void startCamera() throws IOException {
        camera = CameraStandIn.start(Uri.parse(cameraAddress()).getPort());
    }

    @After
    public void stopCamera() {
        camera.stop(0);
    }

    @Test
    public void startShowsTheCamerasPicture() throws Exception {
        assertEquals(640, pictureWidth(launch()));
    }

    @Test
    public void measureOpensTheMeasureScreenOnThePicture() throws Exception {
        MjpegActivity activity = launch();
        activity.findViewById(R.id.MjpegMeasureButton).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MeasureActivity.class.getName(), started.getComponent().getClassName());
        // The measure screen receives exactly the JPEG bytes the camera screen holds.
        assertArrayEquals(activity.picture, started.getByteArrayExtra("bitmap"));
    }

    @Test
    public void settingsOpenInCameraModeWithTheSavedValues() throws Exception {
        // apply is done before launch, so the values are in place when withSavedSettings reads
        // them.
        RuntimeEnvironment.getApplication().getSharedPreferences("HiviewPlus3Preferences", 0).edit()
                .putString("currentunit", "mil").putInt("bSnapshot", 1).apply();
        SettingActivity settings = openSettings(launch());
        assertTrue(((RadioButton) settings.findViewById(R.id.unitradio3)).isChecked());
        // The resolution radio that starts checked is 640X480, the camera's resolution after
        // start.
        assertTrue(((RadioButton) settings.findViewById(R.id.resolutionradio1)).isChecked());
        // bSnapshot 1 makes the snapshot button show its Closesnapshot text.
        assertEquals(settings.getString(R.string.Closesnapshot),
                ((Button) settings.findViewById(R.id.radioSnapButton)).getText().toString());
    }

    @Test
    public void chosenResolutionAndDefaultReachTheCamera() throws Exception {
        MjpegActivity activity = launch();
        SettingActivity settings = openSettings(activity);
        RadioButton hd = settings.findViewById(R.id.resolutionradio2);
        assertEquals("1280X720", hd.getText().toString());
        SettingActivityTest.tap(hd);
        // The result is operation 1. The camera thread sends the resolution command and then
        // fetches a snapshot, which must come back 1280 wide.
        returnResult(activity, settings);
        waitUntil(() -> pictureWidth(activity) == 1280);
        assertTrue(cameraGet("/setting.js").contains("var curWidth = \"1280\";\nvar curHeight = \"720\";"));

        settings = openSettings(activity);
        // The default button leads to operation 4. The brightness command sets value 0, matching
        // its default of 0, and the contrast command sets 32.
        settings.findViewById(R.id.radioDefaultButton).performClick();
        returnResult(activity, settings);
        waitUntil(() -> cameraGet("/setting.js").contains("default: \"0\", value: \"0\"}"));
        assertTrue(cameraGet("/setting.js").contains("default: \"32\", value: \"32\"}"));
    }

    /** The settings screen's Internet button opens the camera's web page. */
    @Test
    public void internetButtonShowsTheCamerasWebPage() throws Exception {
        SettingActivity settings = openSettings(launch());
        // The Internet button starts InternetActivity, whose content holds one WebView that last
        // loaded the camera address.
        settings.findViewById(R.id.radioInternetButton).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(InternetActivity.class.getName(), started.getComponent().getClassName());
        InternetActivity internet = Robolectric.buildActivity(InternetActivity.class, started).setup().get();
        ViewGroup content = internet.findViewById(android.R.id.content);
        assertEquals(cameraAddress(), shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }
}
