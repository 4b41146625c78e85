package com.norvitro.june.micfiplus2;

import android.app.Activity;

public class MjpegActivity extends Activity {
}
