package com.norvitro.june.micfiplus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void imageModeChecksTheValuesItIsGiven() {
        Intent intent = new Intent().putExtra("WiFiORIMAGE", false).putExtra("currentunit", "inch")
                .putExtra("currentdecimal", 4).putExtra("currentcolor", Color.GREEN)
                .putExtra("currentlinesize", 7).putExtra("currentfontsize", 31);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        assertTrue(((RadioButton) activity.findViewById(R.id.unitradio4)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.decimalradio3)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.colorradio2)).isChecked());
        assertEquals("7", ((EditText) activity.findViewById(R.id.line_edit_size)).getText().toString());
        assertEquals("31", ((EditText) activity.findViewById(R.id.font_edit_size)).getText().toString());
        assertFalse(activity.findViewById(R.id.resolutionradio1).isEnabled());
    }
}
