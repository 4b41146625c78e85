package com.norvitro.june.micfiplus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasureActivityTest {

    static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.LTGRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void opensOnAPictureAndShowsItsButtons() {
        Intent intent = new Intent().putExtra("bitmap", jpeg(640, 480));
        MeasureActivity activity = Robolectric.buildActivity(MeasureActivity.class, intent).setup().get();
        int[] buttons = {R.id.ButtonMeasurement, R.id.ButtonUNDO, R.id.ButtonREDO, R.id.ButtonSAVE,
                R.id.ButtonFILE, R.id.ButtonSETTING, R.id.ArrowUp, R.id.ArrowDown, R.id.ArrowLeft, R.id.ArrowRight};
        for (int id : buttons) {
            assertTrue(activity.findViewById(id).isShown());
        }
        ImageView picture = activity.findViewById(R.id.measureview);
        assertEquals(640, picture.getDrawable().getIntrinsicWidth());
    }
}
