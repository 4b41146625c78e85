package com.norvitro.june.micfiplus2;

import android.app.Activity;

public class InternetActivity extends Activity {
}
