/*
 * Fetches JPEG snapshots from the camera over HTTP on one background thread and shows them,
 * posting each result, or an error toast, back to the main thread through a Handler. The executor
 * has a single thread, so commands and the snapshot fetch after them run in the order they were
 * queued, and a settings-page fetch waits behind them. The latest JPEG bytes stay in picture, and
 * the measure button hands them to MeasureActivity. The settings button first downloads
 * /setting.js and passes its text, with the saved preference values, to SettingActivity; that
 * screen's result decides which commands go to the camera before the picture is fetched again.
 */
package com.norvitro.june.micfiplus2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The launcher and camera screen: shows the camera's picture, opens the measure screen on it and
 * the settings screen in camera mode, and sends the chosen settings to the camera.
 */
public class MjpegActivity extends Activity {
    /**
     * onActivityResult acts only on results that carry this request code and ignores any other.
     */
    static final int REQUEST_SETTING = 2000;

    /**
     * A single thread keeps requests to the camera from overlapping and runs them in the order
     * they were submitted.
     */
    private final ExecutorService cameraThread = Executors.newSingleThreadExecutor();
    /**
     * Posting to the main looper is how results from the camera thread reach the views and the
     * picture field.
     */
    private final Handler uiThread = new Handler(Looper.getMainLooper());
    private String cameraAddress;
    private SharedPreferences preferences;
    private ImageView pictureView;
    /** JPEG bytes of the picture shown; null until the first one arrives. */
    byte[] picture;

    /** The saved values that SettingActivity shows, from the preferences file it writes. */
    static Intent withSavedSettings(Intent intent, SharedPreferences preferences) {
        // Each saved value goes into an extra under the same key. When the key is absent, the
        // fallback here is used: 2 decimals, line size 2, font size 25, unit "mm" and red.
        return intent.putExtra("bRename", preferences.getInt("bRename", 0))
                .putExtra("bSnapshot", preferences.getInt("bSnapshot", 0))
                .putExtra("currentdecimal", preferences.getInt("currentdecimal", 2))
                .putExtra("currentcolor", preferences.getInt("currentcolor", Color.RED))
                .putExtra("currentlinesize", preferences.getInt("currentlinesize", 2))
                .putExtra("currentfontsize", preferences.getInt("currentfontsize", 25))
                .putExtra("currentunit", preferences.getString("currentunit", "mm"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mjpeg);
        cameraAddress = getString(R.string.camera_address);
        // The measure and settings tests open this same preferences file, and the brightness and
        // contrast commands of operation 4 read their ids and values from it.
        preferences = getSharedPreferences("HiviewPlus3Preferences", MODE_PRIVATE);
        pictureView = findViewById(R.id.mjpegview);

        findViewById(R.id.MjpegMeasureButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the first snapshot has been shown, the button does nothing.
                if (picture != null) {
                    startActivity(new Intent(MjpegActivity.this, MeasureActivity.class).putExtra("bitmap", picture));
                }
            }
        });
        findViewById(R.id.MjpegSettingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The download runs on the camera thread because Android does not allow network
                // access on the main thread.
                cameraThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The whole body is decoded as UTF-8 and passed on as text. If the
                            // fetch fails, a toast appears and the settings screen does not open.
                            String content = new String(fetch("/setting.js"), "UTF-8");
                            uiThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    // WiFiORIMAGE set to true opens the settings screen in camera
                                    // mode. It is started for a result, so its answer comes back
                                    // through onActivityResult.
                                    startActivityForResult(withSavedSettings(
                                            new Intent(MjpegActivity.this, SettingActivity.class).putExtra("WiFiORIMAGE", true)
                                                    .putExtra("SettingContent", content), preferences), REQUEST_SETTING);
                                }
                            });
                        } catch (IOException e) {
                            uiThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    showCameraError();
                                }
                            });
                        }
                    }
                });
            }
        });
        // The first picture is fetched with no commands before it.
        sendAndShowPicture();
    }

    /**
     * Operation 1 sets the resolution, 2 the frame rate and 4 the saved default brightness and
     * contrast; 0 and 3 change app-side flags only. The picture is fetched again after each.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, results for other requests and results with no data change nothing,
        // and no new picture is fetched.
        if (requestCode != REQUEST_SETTING || resultCode != RESULT_OK || data == null) {
            return;
        }
        int operation = data.getIntExtra("operation", 0);
        // For example, currentresolution 3 sends /command?resolution=3. A missing extra sends 0.
        if (operation == 1) {
            sendAndShowPicture("/command?resolution=" + data.getIntExtra("currentresolution", 0));
        } else if (operation == 2) {
            sendAndShowPicture("/command?fps=" + data.getIntExtra("currentfps", 0));
        } else if (operation == 4) {
            // Two commands are sent, brightness first and then contrast. A key missing from the
            // preferences sends 0 for that id or value.
            sendAndShowPicture(
                    "/command?id=" + preferences.getInt("defualtbrightnessid", 0)
                            + "&value=" + preferences.getInt("defualtBrightnessvalue", 0),
                    "/command?id=" + preferences.getInt("defualtContractid", 0)
                            + "&value=" + preferences.getInt("defualtContractvalue", 0));
        } else {
            // Operations 0 and 3, and any other code, only fetch the picture again.
            sendAndShowPicture();
        }
    }

    /** Off the UI thread: sends the commands, then fetches the picture and shows it. */
    private void sendAndShowPicture(String... commands) {
        // commands may be empty; then only the snapshot is fetched.
        cameraThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each command's response body is read and thrown away. The first failure
                    // skips the remaining commands and the snapshot, and shows the error toast.
                    for (String command : commands) {
                        fetch(command);
                    }
                    byte[] jpeg = fetch("/snapshot.jpg");
                    uiThread.post(new Runnable() {
                        @Override
                        public void run() {
                            // The field is set on the main thread, the same thread where the
                            // measure button reads it.
                            picture = jpeg;
                            // If the bytes do not decode as an image, decodeByteArray returns null
                            // and the view is cleared, while picture still holds those bytes.
                            pictureView.setImageBitmap(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
                        }
                    });
                } catch (IOException e) {
                    uiThread.post(new Runnable() {
                        @Override
                        public void run() {
                            showCameraError();
                        }
                    });
                }
            }
        });
    }

    private void showCameraError() {
        Toast.makeText(this, R.string.camera_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the whole response body into memory. path is appended to the camera address exactly as
     * given, and every caller passes a path that starts with a slash.
     */
    private byte[] fetch(String path) throws IOException {
        // try-with-resources closes the stream even when a read throws.
        try (InputStream in = new URL(cameraAddress + path).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read blocks until at least one byte arrives or returns -1 at the end of the stream,
            // so the loop ends only when the stream ends.
            int n = in.read(buffer);
            while (n > 0) {
                out.write(buffer, 0, n);
                n = in.read(buffer);
            }
            return out.toByteArray();
        }
    }
}
