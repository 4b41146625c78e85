/*
 * Drives MeasureActivity under Robolectric. Before each test it starts the CameraStandIn server on
 * the port of the app's camera address, then opens the measure screen through the launcher's
 * measure button, so the picture is the server's 640x480 snapshot. Helpers turn picture pixels
 * into screen touches, pick tools from the measure menu, fill in and click dialogs, and list saved
 * files. recordLabels swaps the activity's canvas for one that captures the text each redraw
 * draws. The tests then check the stored measurements, the labels, the preferences and the folders
 * that SAVE and FILE write to. Each test gets a new server, which is stopped afterwards.
 */
package com.norvitro.june.micfiplus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The measure screen, opened on the camera's picture (640x480) from the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasureActivityTest {
    /**
     * A new server is started before each test and stopped after it.
     */
    private HttpServer camera;
    private MeasureActivity activity;
    /** The labels drawn by the latest redraw. */
    private final List<String> labels = new ArrayList<>();

    /** The measure screen as the launcher's measure button opens it. */
    static MeasureActivity openFromTheLauncher() throws InterruptedException {
        // launch returns only once the first picture shows, so picture is set and the measure
        // button really starts MeasureActivity.
        MjpegActivity launcher = MjpegActivityTest.launch();
        launcher.findViewById(R.id.MjpegMeasureButton).performClick();
        // Robolectric records the started intent, with its "bitmap" extra, instead of starting the
        // activity. Here that intent is built into an activity and taken through setup.
        return Robolectric.buildActivity(MeasureActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    @Before
    public void open() throws Exception {
        // The server listens on the port taken from the app's own camera address string, so the
        // app's requests reach it.
        camera = CameraStandIn.start(Uri.parse(MjpegActivityTest.cameraAddress()).getPort());
        activity = openFromTheLauncher();
    }

    @After
    public void stopCamera() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        camera.stop(0);
    }

    /** Draws on a canvas that also notes each label; redraw starts by drawing the picture. */
    private void recordLabels() {
        // labels is cleared when the picture is drawn, and every redraw starts with that. So after
        // a redraw the list holds only that pass's text, in drawing order.
        activity.canvas = new Canvas(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                labels.clear();
                super.drawBitmap(bitmap, src, dst, paint);
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
                super.drawText(text, x, y, paint);
            }
        };
    }

    /**
     * The arguments are downTime, eventTime, action, x, y and metaState.
     */
    private static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /** Taps the picture at a pixel of the picture, as a finger on the screen does. */
    private void tap(int x, int y) {
        View view = activity.findViewById(R.id.measureview);
        // The picture is fitted by the smaller ratio and centred. For a 1080x1200 view, scale =
        // min(1.6875, 2.5) = 1.6875, the picture is 810 high and starts at y 195, and tap(100,210)
        // lands at (168.75, 549.375).
        float scale = Math.min(view.getWidth() / 640f, view.getHeight() / 480f);
        float viewX = (view.getWidth() - 640 * scale) / 2 + x * scale;
        float viewY = (view.getHeight() - 480 * scale) / 2 + y * scale;
        // DOWN and UP at the same point make a tap with no drag. Going through the activity routes
        // it the way a real touch travels.
        activity.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, viewX, viewY));
        activity.dispatchTouchEvent(event(MotionEvent.ACTION_UP, viewX, viewY));
    }

    /** Presses and lets go of a button, which reacts on touch up. */
    static void press(MeasureActivity activity, int button) {
        View view = activity.findViewById(button);
        // The coordinates are local to the view, and (1,1) lies inside any button.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1, 1));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1, 1));
    }

    private void press(int button) {
        press(activity, button);
    }

    /** Opens the measure menu and picks an item: 0 calibration ... 5 text. */
    private void menu(int item) {
        press(R.id.ButtonMeasurement);
        // The view argument is null. The position and id both equal item, which picks the tool
        // whose Measurement type is item + 1.
        activity.gridView.performItemClick(null, item, item);
    }

    private void tapAll(int... xy) {
        // The numbers are read as x,y pairs, so an even count is expected.
        for (int i = 0; i < xy.length; i += 2) {
            tap(xy[i], xy[i + 1]);
        }
    }

    /** Taps a button of the dialog shown last; its listener runs from the main looper. */
    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The magnification goes into the field with id username and the actual length into the one
     * with id password.
     */
    private static void answer(String magnification, String actual, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText(magnification);
        ((EditText) dialog.findViewById(R.id.password)).setText(actual);
        click(button);
    }

    /** Calibrates the 200-pixel segment (100,210)-(300,210) as the given actual length. */
    private void calibrate(String actual, int button) {
        // The first two taps place the segment's ends and the third, at (200,250), precedes the
        // dialog. After the dialog is answered, the same point is tapped once more.
        menu(0);
        tapAll(100, 210, 300, 210, 200, 250);
        answer("10", actual, button);
        tap(200, 250);
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, on the file the app writes.
        return activity.getSharedPreferences("HiviewPlus3Preferences", 0);
    }

    private File[] saved(String folder) {
        // Climbs from the app's external files directory until the path no longer contains
        // "/Android". That is the directory holding Android, where the saved folders are looked
        // for.
        File root = activity.getExternalFilesDir(null);
        while (root.getAbsolutePath().contains("/Android")) {
            root = root.getParentFile();
        }
        File[] files = new File(root, folder).listFiles();
        // listFiles gives null when the folder does not exist, and that counts here as no files.
        return files == null ? new File[0] : files;
    }

    @Test
    public void opensOnTheCamerasPictureWithItsButtons() {
        int[] buttons = {R.id.ButtonMeasurement, R.id.ButtonUNDO, R.id.ButtonREDO, R.id.ButtonSAVE,
                R.id.ButtonFILE, R.id.ButtonSETTING, R.id.ArrowUp, R.id.ArrowDown, R.id.ArrowLeft, R.id.ArrowRight};
        for (int id : buttons) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // MagText reads "none" until a calibration is made.
        assertEquals("none", ((TextView) activity.findViewById(R.id.MagText)).getText().toString());
    }

    @Test
    public void calibrationStoresItsPairAndShowsTheMagnification() {
        calibrate("10", DialogInterface.BUTTON_POSITIVE);
        // The pair is stored as one string with a dash between its two numbers.
        String[] pair = prefs().getString("nMagSet", "").split("-");
        assertEquals("10.0", pair[0]);
        // 200 picture pixels are 100 screen pixels, 37.9187 at the mm factor, over 10
        assertEquals(3.79187, Float.parseFloat(pair[1]), 1e-4);
        // The magnification is shown with six decimals.
        assertEquals("10.000000", ((TextView) activity.findViewById(R.id.MagText)).getText().toString());
        assertEquals(1, activity.measurements.get(0).type);
    }

    @Test
    public void cancelledOrEmptyCalibrationAddsNothing() {
        // A cancelled dialog, an empty length and a lone "." each add no measurement and write no
        // pair.
        calibrate("10", DialogInterface.BUTTON_NEGATIVE);
        calibrate("", DialogInterface.BUTTON_POSITIVE);
        calibrate(".", DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.measurements.isEmpty());
        assertFalse(prefs().contains("nMagSet"));
    }

    @Test
    public void aDismissedLengthDialogKeepsTheLastCalibration() {
        calibrate("10", DialogInterface.BUTTON_POSITIVE);
        String pair = prefs().getString("nMagSet", "");
        // A second, 100-pixel segment is started, and its dialog is then cancelled instead of
        // answered.
        menu(0);
        tapAll(100, 210, 200, 210, 200, 250);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        tap(200, 250);
        assertEquals(1, activity.measurements.size());
        assertEquals(pair, prefs().getString("nMagSet", ""));
    }

    @Test
    public void aCalibrationBelowOneThousandthIsReadBack() {
        // 37.9187 over 100000 gives a factor of 0.000379187. The line over the same segment must
        // still read 100000.0 mm, which shows such a small stored factor survives.
        calibrate("100000", DialogInterface.BUTTON_POSITIVE);
        recordLabels();
        menu(1);
        tapAll(100, 210, 300, 210, 150, 300);
        // Label 0 is the calibration's, redrawn first, and label 1 is the new line's.
        assertEquals("L:100000.0mm", labels.get(1));
    }

    @Test
    public void measuringToolsAreRefusedBeforeACalibration() {
        // Items 1 to 4 are line, circle, angle and rectangle. Each must show the toast, and the
        // taps after it must add nothing.
        for (int item = 1; item <= 4; item++) {
            menu(item);
            assertEquals("Calibrate first", ShadowToast.getTextOfLatestToast());
            tapAll(100, 100, 200, 200, 300, 300, 400, 400);
        }
        assertTrue(activity.measurements.isEmpty());
    }

    @Test
    public void lineOverTheCalibratedSegmentMeasuresItsLength() {
        calibrate("10", DialogInterface.BUTTON_POSITIVE);
        recordLabels();
        menu(1);
        // Each tool here takes one tap more than its points. For the line, (150,300) comes after
        // the two ends.
        tapAll(100, 210, 300, 210, 150, 300);
        assertEquals(2, activity.measurements.get(1).type);
        assertEquals("L:10.0mm", labels.get(1));
    }

    @Test
    public void circleThroughThreePointsGivesRadiusAreaAndCircumference() {
        calibrate("10", DialogInterface.BUTTON_POSITIVE);
        recordLabels();
        menu(2);
        // The three points give centre (300,240) and a 100-pixel radius. The 200-pixel diameter is
        // 10 mm by the calibration, so R = 5, A = π·25 = 78.54 and C = 2π·5 = 31.42. The first
        // label is the calibration's.
        tapAll(200, 240, 400, 240, 300, 140, 420, 100);
        assertEquals(List.of("L:10.0mm", "R:5.0mm", "A:78.54mm\u00B2", "C:31.42mm"), labels);
    }

    @Test
    public void angleIsMeasuredAtTheSecondPoint() {
        calibrate("10", DialogInterface.BUTTON_POSITIVE);
        recordLabels();
        menu(3);
        // At (300,300) the arms point along (-200,0) and (100,-100), and the angle between them is
        // 135°.
        tapAll(100, 300, 300, 300, 400, 200, 320, 320);
        assertEquals("135.0\u00b0", labels.get(1));
    }

    @Test
    public void rectangleMeasuresTheSameFromEitherCornerOrder() {
        calibrate("10", DialogInterface.BUTTON_POSITIVE);
        recordLabels();
        menu(4);
        // Both rectangles span 200x100 pixels, which is 10 x 5 mm, or 50 mm². The second is tapped
        // from the opposite corner and must give the same labels.
        tapAll(100, 200, 300, 300, 50, 350);
        tapAll(300, 300, 100, 200, 50, 420);
        assertEquals(List.of("L:10.0mm", "W:10.0mm", "H:5.0mm", "A:50.0mm\u00B2",
                "W:10.0mm", "H:5.0mm", "A:50.0mm\u00B2"), labels);
    }

    @Test
    public void textIsPlacedAtTheSecondTapAndEmptyTextAddsNothing() {
        recordLabels();
        menu(5);
        // With the empty text no measurement is added. With "sample" it is placed at the second
        // tap, x = 150.
        for (String text : new String[]{"", "sample"}) {
            tap(100, 100);
            ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
            click(DialogInterface.BUTTON_POSITIVE);
            tap(150, 300);
        }
        assertEquals(1, activity.measurements.size());
        assertEquals(150, activity.measurements.get(0).points.get(0).x);
        assertEquals(List.of("sample"), labels);
    }

    @Test
    public void arrowsNudgeThePointPlacedLast() {
        calibrate("10", DialogInterface.BUTTON_POSITIVE);
        menu(1);
        tapAll(100, 210, 300, 210);
        // One press moves 3 pixels: right takes x from 300 to 303, and two ups take y from 210 to
        // 204.
        press(R.id.ArrowRight);
        press(R.id.ArrowUp);
        press(R.id.ArrowUp);
        assertEquals(303, activity.secondPoint.x);
        assertEquals(204, activity.secondPoint.y);
        // Left and down move it back by 3 each, and the first point stays where it was.
        press(R.id.ArrowLeft);
        press(R.id.ArrowDown);
        assertEquals(300, activity.secondPoint.x);
        assertEquals(207, activity.secondPoint.y);
        assertEquals(100, activity.firstPoint.x);
    }

    @Test
    public void undoThenRedoRestoresTheMeasurement() {
        calibrate("10", DialogInterface.BUTTON_POSITIVE);
        recordLabels();
        // Undo removes the calibration, and the redraw draws no labels. Redo puts it back and
        // draws its label again.
        press(R.id.ButtonUNDO);
        assertTrue(activity.measurements.isEmpty());
        assertTrue(labels.isEmpty());
        press(R.id.ButtonREDO);
        assertEquals(1, activity.measurements.size());
        assertEquals(List.of("L:10.0mm"), labels);
    }

    @Test
    public void saveWritesTheMarkedUpPictureToTheMeasurementsFolder() throws Exception {
        calibrate("10", DialogInterface.BUTTON_POSITIVE);
        // The saved copy is the picture with the shapes drawn on it. The pixel at (150,210) lies
        // on the calibration segment, and its red must exceed its green by more than 80. SAVE also
        // closes the screen.
        press(R.id.ButtonSAVE);
        File[] files = saved("MicFiPlusSavedPath");
        assertEquals(1, files.length);
        byte[] jpeg = Files.readAllBytes(files[0].toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(640, picture.getWidth());
        int onTheLine = picture.getPixel(150, 210);
        assertTrue((onTheLine >> 16 & 0xff) - (onTheLine >> 8 & 0xff) > 80);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveWithoutMeasurementsWritesToTheImageFolder() {
        // Without measurements, SAVE writes to MicFiPlusImage and leaves MicFiPlusSavedPath empty.
        press(R.id.ButtonSAVE);
        assertEquals(1, saved("MicFiPlusImage").length);
        assertEquals(0, saved("MicFiPlusSavedPath").length);
    }

    @Test
    public void fileWritesOnlyWhenSomethingWasMeasured() {
        // FILE with nothing measured closes the screen and writes nothing. Once a calibration
        // exists, it writes one file to MicFiPlusSavedPath.
        press(R.id.ButtonFILE);
        assertTrue(activity.isFinishing());
        assertEquals(0, saved("MicFiPlusSavedPath").length + saved("MicFiPlusImage").length);
        calibrate("10", DialogInterface.BUTTON_POSITIVE);
        press(R.id.ButtonFILE);
        assertEquals(1, saved("MicFiPlusSavedPath").length);
    }

    /** Chooses a radio of the settings screen that SETTING opens, and returns its result. */
    private void chooseInSettings(int radio, int expectedCheckedRadio) {
        press(R.id.ButtonSETTING);
        // The settings screen is started for a result. Its recorded intent is built here so the
        // radio it shows as checked can be checked first.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, started).setup().get();
        assertTrue(((RadioButton) settings.findViewById(expectedCheckedRadio)).isChecked());
        SettingActivityTest.tap(settings.findViewById(radio));
        // The settings screen's result code and intent are handed back to the measure screen, as
        // the system would on finish.
        shadowOf(activity).receiveResult(started, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    }

    @Test
    public void settingsShowTheSavedValuesAndApplyToNewShapes() {
        calibrate("10", DialogInterface.BUTTON_POSITIVE);
        // unitradio2 checked at first means the default unit, and the next call finding unitradio4
        // checked shows that the inch choice was saved.
        chooseInSettings(R.id.unitradio4, R.id.unitradio2);
        chooseInSettings(R.id.decimalradio2, R.id.unitradio4);
        recordLabels();
        menu(1);
        tapAll(100, 210, 170, 230, 150, 300);
        // 10 mm is 0.394 inch, kept at 2 decimals; the new line, 72.8 pixels, is 3.64 mm
        assertEquals(List.of("L:0.39inch", "L:0.143inch"), labels);
    }

    @Test
    public void backClosesAtOnceWithNothingMeasuredElseAsksFirst() {
        calibrate("10", DialogInterface.BUTTON_POSITIVE);
        // With a measurement on screen, back asks first, and No keeps the screen open. After undo
        // leaves nothing measured, back closes it at once.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        press(R.id.ButtonUNDO);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
