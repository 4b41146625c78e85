/*
 * Shows a still image received as encoded bytes and lets the user lay measurement overlays on it.
 * A tool chosen from a grid menu turns screen taps into bitmap points, and redraw turns each
 * complete set of points into a Measurement appended to a list. Every redraw repaints a writable
 * copy of the image from the untouched source bitmap, then paints the pending point markers and
 * every stored measurement with readings in the current unit. Readings divide scaled pixel lengths
 * by a calibration figure that the calibration tool derives from a typed length and keeps in
 * shared preferences, so the line, circle, angle and rectangle tools are offered only once that
 * figure is positive. Buttons undo and redo through a second list, nudge the last placed point,
 * open a settings screen, and save the painted bitmap as a JPEG before closing.
 */
package com.norvitro.june.micfiplus2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class MeasureActivity extends Activity {
    /**
     * Grid of tool entries inside the menu dialog; the position of the clicked item picks the
     * value of tool.
     */
    GridView gridView;
    /**
     * Inflated menu layout holding gridView; the same view is put into dialog once and reused each
     * time the menu opens.
     */
    View menuView;
    /**
     * Menu dialog built once in onCreate and shown again by the measurement button.
     */
    AlertDialog dialog;
    /**
     * Shows drawnBitmap; its size is read on every touch so touch positions can be mapped back to
     * bitmap pixels.
     */
    private ImageView imageView;
    /**
     * Decoded image from the intent. It is only read, so redraw can restore the clean picture from
     * it before painting overlays.
     */
    private Bitmap sourceBitmap;
    /**
     * Mutable ARGB_8888 copy of sourceBitmap that canvas paints on; this is what the view shows
     * and what the save buttons write out.
     */
    private Bitmap drawnBitmap;
    /**
     * Bitmap size in pixels, set once in onCreate and used by return_coord to undo the view's fit.
     */
    private float imageWidth;
    private float imageHeight;
    /**
     * Shared brush for markers and overlays. Each measurement sets its own colour, width and style
     * before painting, so the markers drawn at the start of a repaint take whatever the last
     * measurement of the previous repaint left, starting as red with width 2.
     */
    public Paint paint;
    public Canvas canvas;
    /**
     * Rectangle covering the whole bitmap, used as both source and destination so drawBitmap
     * copies the image one to one.
     */
    public Rect bounds;
    /**
     * Fit factor between view and bitmap, rewritten by return_coord on every touch.
     */
    public float scale;
    /**
     * View size as read in the last return_coord call.
     */
    private float viewWidth;
    private float viewHeight;

    /**
     * Pending points of the active tool, in bitmap pixels. A coordinate of 0 marks a point as not
     * placed, so a point on column 0 or row 0 counts as missing; redraw stores copies of them in a
     * Measurement and sets them back to 0.
     */
    Point firstPoint = new Point(0, 0);
    Point secondPoint = new Point(0, 0);
    Point thirdPoint = new Point(0, 0);
    Point fourthPoint = new Point(0, 0);
    /**
     * Preferences holding the display settings under the current* keys and the calibration under
     * nMagSet.
     */
    SharedPreferences prefs;
    /**
     * Finished overlays in drawing order; redraw paints every one of them on each call, and undo
     * takes from the end.
     */
    ArrayList<Measurement> measurements = new ArrayList<Measurement>();
    /**
     * Overlays removed by undo, most recent last; redo moves the last one back. Adding a new
     * measurement does not clear this list, so redo can still bring back an earlier undone overlay
     * after new work.
     */
    ArrayList<Measurement> undoneMeasurements = new ArrayList<Measurement>();
    /**
     * Calibration tap state: false means the next tap after two points opens the length dialog,
     * true means it places the label point.
     */
    private boolean isShowDialog = false;

    /**
     * calibrationDistance holds the first number typed in the calibration dialog until redraw
     * replaces it with the derived figure; calibrationReference is the divisor used by every
     * length reading; calibrationActual is the second typed number, and 0 means no usable input.
     */
    private float calibrationDistance = 0;
    private float calibrationReference = 0;
    private float calibrationActual = 0;

    /**
     * Screen-fit factors computed in onCreate. Every measured pixel delta is multiplied by these
     * first, so lengths are in pixels of the image as fitted to the display.
     */
    float scaleX = 1;
    float scaleY = 1;

    /**
     * Text typed for the text tool; redraw stores a text overlay only when this is non-empty.
     */
    private String value = "";
    /**
     * Which pending point the arrow buttons move; 0 moves nothing.
     */
    private int selectedPoint = 0;
    /**
     * Active tool: 1 calibration, 2 line, 3 circle, 4 angle, 5 rectangle, 6 text, 0 none. The menu
     * handler sets it, onTouchEvent and redraw branch on it, and the same number is passed as the
     * first Measurement argument and matched against temp.type when painting.
     */
    private int tool = 0;


    /**
     * Display settings loaded from preferences in onCreate and when the settings screen returns
     * OK. New overlays are built from them; unit is also read directly while painting, so changing
     * it relabels and converts every reading.
     */
    public String unit = "mm";
    public int decimalPlaces = 2;
    public int lineColor = Color.RED;
    public int textSize = 25;
    public int lineWidth = 2;

    /**
     * Builds one map per menu entry under the keys itemImage and itemText and binds those keys to
     * the image and text views of the item layout. Both arrays are read by the same index, so
     * imageResourceArray needs at least as many entries as menuNameArray.
     */
    private SimpleAdapter getmenuAdapter(String[] menuNameArray, int[] imageResourceArray) {
        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < menuNameArray.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("itemImage", imageResourceArray[i]);
            map.put("itemText", menuNameArray[i]);
            data.add(map);
        }
        return new SimpleAdapter(this, data, R.layout.item_menu, new String[]{"itemImage", "itemText"}, new int[]{R.id.item_image, R.id.item_text});
    }

    /**
     * Asks before leaving. With no overlays the activity finishes at once without asking;
     * otherwise OK finishes and Cancel only closes the dialog.
     */
    private void warning(String str) {
        if (measurements.size() <= 0) {
            this.finish();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning");
        builder.setMessage(str);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    // Conversion factor for the selected unit; unknown units fall back to the mm factor.
    public double getUnitConversion() {
        // The four factors keep fixed ratios: um is 1000 times mm, inch is mil divided by 1000,
        // and mil over mm is about 39.37, the number of mils in a millimetre. Because
        // calibrationReference is derived with the factor in force at calibration time, a later
        // unit change converts readings: a segment calibrated as 2 mm then reads 2000 um.
        double res = 0.379187;
        switch (unit) {
            case "mm":
                res = 0.379187;
                break;
            case "um":
                res = 379.187;
                break;
            case "mil":
                res = 14.9286;
                break;
            case "inch":
                res = 0.0149286;
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * 求两线的夹角
     *
     * @param Ax1 P1 x
     * @param Ay1 P1 y
     * @param Ax2 P2 x
     * @param Ay2 P2 y
     * @param Bx1 P3 x
     * @param By1 P3 y
     * @param Bx2 P4 x
     * @param By2 P4 y
     * @return 夹角 0-180
     */
    public float calculateAngle(int Ax1, int Ay1, int Ax2, int Ay2, int Bx1, int By1, int Bx2, int By2) {
        // Treats each argument pair as a line, finds where the two lines cross, takes from each
        // line the end farther from that crossing, and returns the angle between the vectors from
        // the crossing to those ends, in degrees. The angle tool passes P0-P1 and P1-P2: for P0
        // (100,100), P1 (200,100), P2 (200,200) line B is vertical, the crossing is (200,100), and
        // the vectors (-100,0) and (0,100) give 90.
        float angle = 0;
        // Coordinates are copied into floats so the slopes below use float division; integer
        // division would truncate a slope such as 100/300 to 0.
        float ix, iy, k_A, k_B, b, a, ax1 = Ax1, ax2 = Ax2, ay1 = Ay1, ay2 = Ay2, bx1 = Bx1, by1 = By1, bx2 = Bx2,
                by2 = By2;
        if (ax2 - ax1 != 0) {
            if (bx2 - bx1 != 0) {
                k_B = (by2 - by1) / (bx2 - bx1);
                k_A = (ay2 - ay1) / (ax2 - ax1);
                // Equal slopes mean the lines are parallel or identical and have no single
                // intersection. The result is 180 when A, read from its end back to its start,
                // points against B, read from its start to its end; otherwise it is 0.
                if (k_B == k_A) {
                    if ((ax1 - ax2) * (bx2 - bx1) + (ay1 - ay2) * (by2 - by1) < 0) {
                        angle = 180.0f;
                    } else {
                        angle = 0;
                    }
                    return angle;
                }
                // Solves k_A(x - ax2) + ay2 = k_B(x - bx2) + by2 for x, then puts x back into line
                // A's equation to get iy.
                b = k_B * bx2 - by2 - k_A * ax2 + ay2;
                a = k_B - k_A;
                ix = b / a;
                iy = k_A * (ix - ax2) + ay2;
            } else {// ax1 != ax2, bx1 = bx2
                // Line B is vertical at x = bx1, so the crossing lies on line A at that x.
                ix = bx1;
                iy = (ay2 - ay1) / (ax2 - ax1) * (ix - ax2) + ay2;
            }
        } else if (bx2 - bx1 != 0) {// ax1 = ax2, bx1 != bx2
            // Line A is vertical at x = ax1, so the crossing lies on line B at that x.
            ix = ax1;
            iy = (by2 - by1) / (bx2 - bx1) * (ix - bx2) + by2;
        } else {
            // Both lines are vertical. The result is 180 when A, read from its end back to its
            // start, points against B, read from its start to its end; otherwise it is 0.
            if ((ay1 - ay2) * (by2 - by1) < 0) {
                angle = 180.0f;
            } else {
                angle = 0;
            }
            return angle;
        }
        // Offsets of all four ends from the crossing. For the angle tool one end of each line is
        // the shared vertex, at or near the crossing, so the other end wins the comparison below;
        // when both distances are equal the second end of the line is taken.
        float v1x = ax1 - ix;
        float v1y = ay1 - iy;
        float v2x = ax2 - ix;
        float v2y = ay2 - iy;
        float v3x = bx1 - ix;
        float v3y = by1 - iy;
        float v4x = bx2 - ix;
        float v4y = by2 - iy;
        // Use the end point of each line that lies farther from the intersection
        if (!(v1x * v1x + v1y * v1y > v2x * v2x + v2y * v2y)) {
            ax1 = ax2;
            ay1 = ay2;
        }
        if (!(v3x * v3x + v3y * v3y > v4x * v4x + v4y * v4y)) {
            bx1 = bx2;
            by1 = by2;
        }
        float vx1 = ax1 - ix;
        float vx2 = bx1 - ix;
        float vy1 = ay1 - iy;
        float vy2 = by1 - iy;
        // acos of the normalised dot product gives radians in 0 to pi, turned into degrees with
        // 180/3.1415926. Collinear points leave earlier through the equal-slope or double-vertical
        // checks: P0 (100,100), P1 (200,100), P2 (300,100) give 180, while P2 at (50,100) folds
        // back onto the first arm and gives 0.
        angle = (float) (180 * Math.acos((vx1 * vx2 + vy1 * vy2)
                / ((float) Math.sqrt(vx1 * vx1 + vy1 * vy1) * (float) Math.sqrt(vx2 * vx2 + vy2 * vy2))) / 3.1415926);

        return angle;
    }

    /*
     * 根据比例算出图片的实际坐标
     */
    public final Point return_coord(float px, float py) {

        // Inverts a uniform, centred fit of the bitmap into imageView: the smaller of the width
        // and height ratios is the fit factor, half the spare space on each axis is the margin,
        // and the touch is shifted by the margin and divided by the factor. A 2000 by 1000 view
        // and a 1000 by 1000 bitmap give factor 1 and side margin 500, so a touch at (700,300)
        // maps to (200,300); touches in the margin give negative x. Results are truncated toward
        // zero, not rounded.
        viewWidth = imageView.getWidth();
        viewHeight = imageView.getHeight();
        float scale_w = viewWidth / imageWidth;
        float scale_h = viewHeight / imageHeight;
        if (scale_w < scale_h) {
            scale = scale_w;
            px = (int) ((px - (viewWidth - imageWidth * scale) / 2) / scale);
            py = (int) ((py - (viewHeight - imageHeight * scale) / 2) / scale);
        } else {
            scale = scale_h;
            px = (int) ((px - (viewWidth - imageWidth * scale) / 2) / scale);
            py = (int) ((py - (viewHeight - imageHeight * scale) / 2) / scale);
        }
        return new Point((int) px, (int) py);
    }

    /**
     * Returns the centre of the circle through three points, rounded to whole pixels. a, b, c and
     * d, e, f are the perpendicular bisectors of AB and CB written as a·x + b·y = c, solved by
     * Cramer's rule: for A (100,100), B (300,100), C (100,300) the determinant is -40000 and the
     * centre (200,200). Collinear or coinciding points give a determinant of 0, and A itself is
     * returned, which makes a circle of radius 0.
     */
    public final Point circumcenter(Point pA, Point pB, Point pC) {
        float a, b, c, d, e, f, xx, yy;
        a = pA.x - pB.x;
        b = pA.y - pB.y;
        c = ((float) (Math.pow(pA.x, 2) - Math.pow(pB.x, 2) + Math.pow(pA.y, 2) - Math.pow(pB.y, 2))) / 2;
        d = pC.x - pB.x;
        e = pC.y - pB.y;
        f = ((float) (Math.pow(pC.x, 2) - Math.pow(pB.x, 2) + Math.pow(pC.y, 2) - Math.pow(pB.y, 2))) / 2;
        if (a * e - b * d == 0) {
            xx = pA.x;
            yy = pA.y;
        } else {
            xx = (e * c - b * f) / (a * e - b * d);
            yy = (a * f - d * c) / (a * e - b * d);
        }
        return new Point((int) (xx + 0.5), (int) (yy + 0.5));
    }

    /**
     * Repaints drawnBitmap in three steps: copy the clean source over it, handle the pending
     * points of the active tool, then paint every stored overlay. Once the tool has all its
     * points, step two appends a new Measurement and zeroes the pending points, so the new overlay
     * is painted by step three in the same call. Touch handling and the undo, redo and arrow
     * buttons all call this after changing state.
     */
    public final void redraw() {
        // Copying the untouched source first erases every earlier overlay and marker, so the loop
        // below paints from scratch and leaves nothing behind from moved or undone items.
        canvas.drawBitmap(sourceBitmap, bounds, bounds, paint);

        // Read once per repaint, so every reading uses the unit selected now, whatever unit was
        // active when the overlay was made.
        double unitratio = getUnitConversion();
        int i = 0;
        if (tool == 1) {
            // Each placed point gets a cross with arms 5 bitmap pixels long.
            if (firstPoint.x != 0 && firstPoint.y != 0) {
                canvas.drawLine(firstPoint.x - 5, firstPoint.y, firstPoint.x + 5, firstPoint.y, paint);
                canvas.drawLine(firstPoint.x, firstPoint.y - 5, firstPoint.x, firstPoint.y + 5, paint);
            }
            if (secondPoint.x != 0 && secondPoint.y != 0) {
                canvas.drawLine(secondPoint.x - 5, secondPoint.y, secondPoint.x + 5, secondPoint.y, paint);
                canvas.drawLine(secondPoint.x, secondPoint.y - 5, secondPoint.x, secondPoint.y + 5, paint);
            }
            // Calibration completes on its third point, which onTouchEvent sets only on the tap
            // after the length dialog; that point is where the label goes.
            if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0 && secondPoint.y != 0 && thirdPoint.x != 0 && thirdPoint.y != 0) {

                // calibrationActual is 0 when the dialog was cancelled, left empty or held no
                // number; then the points are dropped and nothing is stored.
                if (calibrationActual > 0) {
                    float oldmag = calibrationDistance;
                    // Segment length in screen-fitted pixels times the unit factor: (100,100) to
                    // (400,500) with scale 1 is 500 pixels, times 0.379187 gives 189.59 in mm.
                    double newdistance = Math.sqrt(
                            Math.pow((secondPoint.y - firstPoint.y) * scaleY, 2) + Math.pow((secondPoint.x - firstPoint.x) * scaleX, 2))
                            * unitratio;

                    // Rescale the magnification so the drawn segment matches the entered actual length
                    calibrationDistance = (float) (newdistance / calibrationDistance) / calibrationActual
                            * calibrationDistance;
                    // The expression above reduces, up to float rounding, to newdistance /
                    // calibrationActual whenever the typed first number is non-zero: 189.59 with
                    // an actual length of 2 gives 94.80, and the calibration line then reads
                    // 189.59 / 94.80 = 2 in the loop below. Later readings divide by this value.
                    calibrationReference = calibrationDistance;
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    // Stored as the typed first number, a hyphen and the derived figure; onCreate
                    // and the measurement button split it back, the first part into
                    // calibrationDistance and the second into calibrationReference.
                    prefsEditor.putString("nMagSet", String.valueOf(oldmag) + "-" + String.valueOf(calibrationDistance));
                    prefsEditor.apply();
                    Measurement tempMeas = new Measurement(1, unit, decimalPlaces, lineWidth, lineColor,
                            textSize, lineColor, 1);
                    // Copies are stored because the pending points are zeroed right after and
                    // reused for the next measurement; the calibration line is kept as a type 1
                    // overlay with both ends and its label point.
                    tempMeas.points.add(new Point(firstPoint));
                    tempMeas.points.add(new Point(secondPoint));
                    tempMeas.points.add(new Point(thirdPoint));
                    measurements.add(tempMeas);
                }
                // The points are cleared even when nothing was stored, and tool drops to 0, so a
                // new calibration needs the menu again.
                selectedPoint = 0;
                firstPoint.x = 0;
                firstPoint.y = 0;
                secondPoint.x = 0;
                secondPoint.y = 0;
                thirdPoint.x = 0;
                thirdPoint.y = 0;
                tool = 0;
            }
        } else if (tool == 2) {
            if (firstPoint.x != 0 && firstPoint.y != 0) {
                canvas.drawLine(firstPoint.x - 5, firstPoint.y, firstPoint.x + 5, firstPoint.y, paint);
                canvas.drawLine(firstPoint.x, firstPoint.y - 5, firstPoint.x, firstPoint.y + 5, paint);
            }
            if (secondPoint.x != 0 && secondPoint.y != 0) {
                canvas.drawLine(secondPoint.x - 5, secondPoint.y, secondPoint.x + 5, secondPoint.y, paint);
                canvas.drawLine(secondPoint.x, secondPoint.y - 5, secondPoint.x, secondPoint.y + 5, paint);
            }
            // A line needs two ends and a label point. Unlike calibration, tool stays set after
            // completion, so the next tap starts another line.
            if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0 && secondPoint.y != 0 && thirdPoint.x != 0 && thirdPoint.y != 0) {

                Measurement tempMeas = new Measurement(2, unit, decimalPlaces, lineWidth, lineColor,
                        textSize, lineColor, 1);
                tempMeas.points.add(new Point(firstPoint));
                tempMeas.points.add(new Point(secondPoint));
                tempMeas.points.add(new Point(thirdPoint));

                measurements.add(tempMeas);

                selectedPoint = 0;
                firstPoint.x = 0;
                firstPoint.y = 0;
                secondPoint.x = 0;
                secondPoint.y = 0;
                thirdPoint.x = 0;
                thirdPoint.y = 0;

            }
        } else if (tool == 3) {
            if (firstPoint.x != 0 && firstPoint.y != 0) {
                canvas.drawLine(firstPoint.x - 5, firstPoint.y, firstPoint.x + 5, firstPoint.y, paint);
                canvas.drawLine(firstPoint.x, firstPoint.y - 5, firstPoint.x, firstPoint.y + 5, paint);
            }
            if (secondPoint.x != 0 && secondPoint.y != 0) {
                canvas.drawLine(secondPoint.x - 5, secondPoint.y, secondPoint.x + 5, secondPoint.y, paint);
                canvas.drawLine(secondPoint.x, secondPoint.y - 5, secondPoint.x, secondPoint.y + 5, paint);
            }
            // Circle and angle take three geometric points plus a label point, so three crosses
            // are drawn and the fourth tap completes the overlay.
            if (thirdPoint.x != 0 && thirdPoint.y != 0) {
                canvas.drawLine(thirdPoint.x - 5, thirdPoint.y, thirdPoint.x + 5, thirdPoint.y, paint);
                canvas.drawLine(thirdPoint.x, thirdPoint.y - 5, thirdPoint.x, thirdPoint.y + 5, paint);
            }
            // Three points on the circle, then the label position read as points.get(3) when
            // painting.
            if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0 && secondPoint.y != 0 && thirdPoint.x != 0 && thirdPoint.y != 0 && fourthPoint.x != 0 && fourthPoint.y != 0) {

                Measurement tempMeas = new Measurement(3, unit, decimalPlaces, lineWidth, lineColor,
                        textSize, lineColor, 1);
                tempMeas.points.add(new Point(firstPoint));
                tempMeas.points.add(new Point(secondPoint));
                tempMeas.points.add(new Point(thirdPoint));
                tempMeas.points.add(new Point(fourthPoint));

                measurements.add(tempMeas);

                selectedPoint = 0;
                firstPoint.x = 0;
                firstPoint.y = 0;
                secondPoint.x = 0;
                secondPoint.y = 0;
                thirdPoint.x = 0;
                thirdPoint.y = 0;
                fourthPoint.x = 0;
                fourthPoint.y = 0;
            }
        } else if (tool == 4) {
            if (firstPoint.x != 0 && firstPoint.y != 0) {
                canvas.drawLine(firstPoint.x - 5, firstPoint.y, firstPoint.x + 5, firstPoint.y, paint);
                canvas.drawLine(firstPoint.x, firstPoint.y - 5, firstPoint.x, firstPoint.y + 5, paint);
            }
            if (secondPoint.x != 0 && secondPoint.y != 0) {
                canvas.drawLine(secondPoint.x - 5, secondPoint.y, secondPoint.x + 5, secondPoint.y, paint);
                canvas.drawLine(secondPoint.x, secondPoint.y - 5, secondPoint.x, secondPoint.y + 5, paint);
            }
            if (thirdPoint.x != 0 && thirdPoint.y != 0) {
                canvas.drawLine(thirdPoint.x - 5, thirdPoint.y, thirdPoint.x + 5, thirdPoint.y, paint);
                canvas.drawLine(thirdPoint.x, thirdPoint.y - 5, thirdPoint.x, thirdPoint.y + 5, paint);
            }
            // The points are the first arm end, the vertex, the second arm end and the label
            // position.
            if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0 && secondPoint.y != 0 && thirdPoint.x != 0 && thirdPoint.y != 0 && fourthPoint.x != 0 && fourthPoint.y != 0) {

                Measurement tempMeas = new Measurement(4, unit, decimalPlaces, lineWidth, lineColor,
                        textSize, lineColor, 1);
                tempMeas.points.add(new Point(firstPoint));
                tempMeas.points.add(new Point(secondPoint));
                tempMeas.points.add(new Point(thirdPoint));
                tempMeas.points.add(new Point(fourthPoint));

                measurements.add(tempMeas);

                selectedPoint = 0;
                firstPoint.x = 0;
                firstPoint.y = 0;
                secondPoint.x = 0;
                secondPoint.y = 0;
                thirdPoint.x = 0;
                thirdPoint.y = 0;
                fourthPoint.x = 0;
                fourthPoint.y = 0;
            }
        } else if (tool == 5) {
            if (firstPoint.x != 0 && firstPoint.y != 0) {
                canvas.drawLine(firstPoint.x - 5, firstPoint.y, firstPoint.x + 5, firstPoint.y, paint);
                canvas.drawLine(firstPoint.x, firstPoint.y - 5, firstPoint.x, firstPoint.y + 5, paint);
            }
            if (secondPoint.x != 0 && secondPoint.y != 0) {
                canvas.drawLine(secondPoint.x - 5, secondPoint.y, secondPoint.x + 5, secondPoint.y, paint);
                canvas.drawLine(secondPoint.x, secondPoint.y - 5, secondPoint.x, secondPoint.y + 5, paint);
            }
            // Two opposite corners and a label point.
            if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0 && secondPoint.y != 0 && thirdPoint.x != 0 && thirdPoint.y != 0) {

                Measurement tempMeas = new Measurement(5, unit, decimalPlaces, lineWidth,
                        lineColor, textSize, lineColor, 1);
                tempMeas.points.add(new Point(firstPoint));
                tempMeas.points.add(new Point(secondPoint));
                tempMeas.points.add(new Point(thirdPoint));

                measurements.add(tempMeas);

                selectedPoint = 0;
                firstPoint.x = 0;
                firstPoint.y = 0;
                secondPoint.x = 0;
                secondPoint.y = 0;
                thirdPoint.x = 0;
                thirdPoint.y = 0;

            }
        } else if (tool == 8) {
            if (firstPoint.x != 0 && firstPoint.y != 0) {
                canvas.drawLine(firstPoint.x - 5, firstPoint.y, firstPoint.x + 5, firstPoint.y, paint);
                canvas.drawLine(firstPoint.x, firstPoint.y - 5, firstPoint.x, firstPoint.y + 5, paint);
            }
            if (secondPoint.x != 0 && secondPoint.y != 0) {
                canvas.drawLine(secondPoint.x - 5, secondPoint.y, secondPoint.x + 5, secondPoint.y, paint);
                canvas.drawLine(secondPoint.x, secondPoint.y - 5, secondPoint.x, secondPoint.y + 5, paint);
            }
            if (thirdPoint.x != 0 && thirdPoint.y != 0) {
                canvas.drawLine(thirdPoint.x - 5, thirdPoint.y, thirdPoint.x + 5, thirdPoint.y, paint);
                canvas.drawLine(thirdPoint.x, thirdPoint.y - 5, thirdPoint.x, thirdPoint.y + 5, paint);
            }
            if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0 && secondPoint.y != 0 && thirdPoint.x != 0 && thirdPoint.y != 0 && fourthPoint.x != 0 && fourthPoint.y != 0) {

                Measurement tempMeas = new Measurement(8, unit, decimalPlaces, lineWidth, lineColor,
                        textSize, lineColor, 1);
                tempMeas.points.add(new Point(firstPoint));
                tempMeas.points.add(new Point(secondPoint));
                tempMeas.points.add(new Point(thirdPoint));
                tempMeas.points.add(new Point(fourthPoint));

                measurements.add(tempMeas);

                selectedPoint = 0;
                firstPoint.x = 0;
                firstPoint.y = 0;
                secondPoint.x = 0;
                secondPoint.y = 0;
                thirdPoint.x = 0;
                thirdPoint.y = 0;
                fourthPoint.x = 0;
                fourthPoint.y = 0;

            }
        } else if (tool == 6) {
            // The text tool draws no crosses. It completes once the second point is set; only that
            // point is kept, as the text position, and an empty or null value drops the overlay
            // while still clearing the points.
            if (firstPoint.x != 0 && firstPoint.y != 0 && secondPoint.x != 0 && secondPoint.y != 0) {

                if (value != null && value.length() > 0) {

                    Measurement tempMeas = new Measurement(6, unit, decimalPlaces, lineWidth, lineColor,
                            textSize, lineColor, 1);

                    tempMeas.points.add(new Point(secondPoint));
                    tempMeas.text = value;
                    measurements.add(tempMeas);
                }


                selectedPoint = 0;
                firstPoint.x = 0;
                firstPoint.y = 0;
                secondPoint.x = 0;
                secondPoint.y = 0;
            }
        }

        // size is read after any new overlay was appended above, so that overlay is painted in
        // this pass too.
        int size = measurements.size();

        for (i = 0; i < size; i++) {
            Measurement temp = measurements.get(i);
            // Calibration and line overlays are painted the same way: a segment, and its length as
            // L: followed by the number and the current unit at points.get(2).
            if (temp.type == 1) {
                paint.setColor(temp.color);
                paint.setStrokeWidth(temp.lineWidth);
                canvas.drawLine(temp.points.get(0).x, temp.points.get(0).y, temp.points.get(1).x, temp.points.get(1).y, paint);

                paint.setColor(temp.color);
                paint.setTextSize(temp.fontSize);

                // Pixel deltas are scaled by scaleX and scaleY before Pythagoras, matching how the
                // calibration segment was measured, so the screen factor cancels between the two
                // when scaleX equals scaleY.
                double length = Math.sqrt(Math.pow((temp.points.get(1).y - temp.points.get(0).y) * scaleY, 2)
                        + Math.pow((temp.points.get(1).x - temp.points.get(0).x) * scaleX, 2));

                // All four roundings are computed and decimals picks one. Math.round(v*100)/100.00
                // keeps two places: 12.3456 becomes 1234.56, rounds to 1235 and shows 12.35. A
                // decimals value outside 2 to 5 leaves s5 at 0, shown as 0.0.
                double s1 = Math.round(length * unitratio / calibrationReference * 100) / 100.00;
                double s2 = Math.round(length * unitratio / calibrationReference * 1000) / 1000.00;
                double s3 = Math.round(length * unitratio / calibrationReference * 10000) / 10000.00;
                double s4 = Math.round(length * unitratio / calibrationReference * 100000) / 100000.00;
                double s5 = 0;
                if (temp.decimals == 2) {
                    s5 = s1;
                } else if (temp.decimals == 3) {
                    s5 = s2;
                } else if (temp.decimals == 4) {
                    s5 = s3;
                } else if (temp.decimals == 5) {
                    s5 = s4;
                }

                // Double.toString drops trailing zeros, so 2.50 shows as 2.5, and values from 10
                // million up or below 0.001 switch to E notation.
                String str = String.format("L:%s%s", Double.toString(s5), unit);
                canvas.drawText(str, temp.points.get(2).x, temp.points.get(2).y, paint);

            } else if (temp.type == 2) {
                paint.setColor(temp.color);
                paint.setStrokeWidth(temp.lineWidth);
                canvas.drawLine(temp.points.get(0).x, temp.points.get(0).y, temp.points.get(1).x, temp.points.get(1).y, paint);

                paint.setColor(temp.color);
                paint.setTextSize(temp.fontSize);

                double length = Math.sqrt(Math.pow((temp.points.get(1).y - temp.points.get(0).y) * scaleY, 2)
                        + Math.pow((temp.points.get(1).x - temp.points.get(0).x) * scaleX, 2));

                double s1 = Math.round(length * unitratio / calibrationReference * 100) / 100.00;
                double s2 = Math.round(length * unitratio / calibrationReference * 1000) / 1000.00;
                double s3 = Math.round(length * unitratio / calibrationReference * 10000) / 10000.00;
                double s4 = Math.round(length * unitratio / calibrationReference * 100000) / 100000.00;
                double s5 = 0;
                if (temp.decimals == 2) {
                    s5 = s1;
                } else if (temp.decimals == 3) {
                    s5 = s2;
                } else if (temp.decimals == 4) {
                    s5 = s3;
                } else if (temp.decimals == 5) {
                    s5 = s4;
                }

                String str = String.format("L:%s%s", Double.toString(s5), unit);

                canvas.drawText(str, temp.points.get(2).x, temp.points.get(2).y, paint);

            } else if (temp.type == 3) {
                // The centre comes from circumcenter. The drawn radius uses raw bitmap pixels so
                // the outline passes through the first point, while the measured radius scales the
                // same offset by scaleX and scaleY.
                paint.setColor(temp.color);
                paint.setStrokeWidth(temp.lineWidth);
                paint.setStyle(Paint.Style.STROKE);
                Point p = circumcenter(temp.points.get(0), temp.points.get(1), temp.points.get(2));
                double radius1 = Math.sqrt(
                        Math.pow(p.y - temp.points.get(0).y, 2) + Math.pow(p.x - temp.points.get(0).x, 2));

                canvas.drawCircle(p.x, p.y, (float) radius1, paint);

                double radius = Math.sqrt(Math.pow((p.y - temp.points.get(0).y) * scaleY, 2)
                        + Math.pow((p.x - temp.points.get(0).x) * scaleX, 2));

                paint.setColor(temp.color);
                paint.setTextSize(temp.fontSize);
                // Text is painted after switching back to FILL; STROKE applies only to the
                // outline.
                paint.setStyle(Paint.Style.FILL);

                // Area and circumference use the converted radius, so area is in square units: a
                // radius of 2 mm gives about 12.57 mm² and a circumference of about 12.57 mm.
                double radiusU = radius * unitratio / calibrationReference;
                double area = Math.PI * radiusU * radiusU;
                double circumference = 2 * Math.PI * radiusU;

                double s1 = 0;
                double s2 = 0;
                double s3 = 0;

                if (temp.decimals == 2) {
                    s1 = Math.round(100 * radiusU) / 100.00;
                    s2 = Math.round(100 * area) / 100.00;
                    s3 = Math.round(100 * circumference) / 100.00;
                } else if (temp.decimals == 3) {
                    s1 = Math.round(1000 * radiusU) / 1000.00;
                    s2 = Math.round(1000 * area) / 1000.00;
                    s3 = Math.round(1000 * circumference) / 1000.00;
                } else if (temp.decimals == 4) {
                    s1 = Math.round(10000 * radiusU) / 10000.00;
                    s2 = Math.round(10000 * area) / 10000.00;
                    s3 = Math.round(10000 * circumference) / 10000.00;
                } else if (temp.decimals == 5) {
                    s1 = Math.round(100000 * radiusU) / 100000.00;
                    s2 = Math.round(100000 * area) / 100000.00;
                    s3 = Math.round(100000 * circumference) / 100000.00;
                }

                String str1 = String.format("R:%s%s", Double.toString(s1), unit);
                String str2 = String.format("A:%s%s\u00B2", Double.toString(s2), unit);
                String str3 = String.format("C:%s%s", Double.toString(s3), unit);

                // Three lines stacked at points.get(3), each baseline fontSize below the previous
                // one.
                canvas.drawText(str1, temp.points.get(3).x, temp.points.get(3).y, paint);
                canvas.drawText(str2, temp.points.get(3).x, temp.points.get(3).y + temp.fontSize, paint);
                canvas.drawText(str3, temp.points.get(3).x, temp.points.get(3).y + temp.fontSize * 2, paint);

            } else if (temp.type == 4) {
                paint.setColor(temp.color);
                paint.setStrokeWidth(temp.lineWidth);
                canvas.drawLine(temp.points.get(0).x, temp.points.get(0).y, temp.points.get(1).x, temp.points.get(1).y, paint);
                canvas.drawLine(temp.points.get(1).x, temp.points.get(1).y, temp.points.get(2).x, temp.points.get(2).y, paint);

                // The arms are P0-P1 and P1-P2, so calculateAngle measures the angle at the vertex
                // P1 in degrees; no calibration or unit factor is involved.
                double angle = calculateAngle(temp.points.get(0).x, temp.points.get(0).y, temp.points.get(1).x, temp.points.get(1).y,
                        temp.points.get(1).x, temp.points.get(1).y, temp.points.get(2).x, temp.points.get(2).y);

                paint.setColor(temp.color);
                paint.setTextSize(temp.fontSize);

                double s1 = Math.round(100 * angle) / 100.00;
                double s2 = Math.round(1000 * angle) / 1000.00;
                double s3 = Math.round(10000 * angle) / 10000.00;
                double s4 = Math.round(100000 * angle) / 100000.00;
                double s5 = 0;
                if (temp.decimals == 2) {
                    s5 = s1;
                } else if (temp.decimals == 3) {
                    s5 = s2;
                } else if (temp.decimals == 4) {
                    s5 = s3;
                } else if (temp.decimals == 5) {
                    s5 = s4;
                }

                // Shown as the rounded number with a degree sign at points.get(3).
                canvas.drawText(Double.toString(s5) + "\u00b0", temp.points.get(3).x, temp.points.get(3).y, paint);

            } else if (temp.type == 5) {
                paint.setColor(temp.color);
                paint.setStrokeWidth(temp.lineWidth);
                paint.setStyle(Paint.Style.STROKE);

                // The rectangle is drawn from the two corners as given; width and height below
                // take absolute differences, so either corner order gives positive sizes.
                canvas.drawRect(temp.points.get(0).x, temp.points.get(0).y, temp.points.get(1).x, temp.points.get(1).y, paint);

                paint.setStyle(Paint.Style.FILL);

                paint.setColor(temp.color);
                paint.setTextSize(temp.fontSize);

                // Each side is converted with its own screen factor and the area is their product
                // in square units: 300 by 200 pixels at factor 0.379187 and reference 1 give about
                // 113.76 by 75.84, area about 8627.
                double width = Math.abs(temp.points.get(1).x - temp.points.get(0).x) * scaleX
                        * unitratio / calibrationReference;
                double height = Math.abs(temp.points.get(1).y - temp.points.get(0).y) * scaleY
                        * unitratio / calibrationReference;
                double area = width * height;

                double s1 = 0;
                double s2 = 0;
                double s3 = 0;
                if (temp.decimals == 2) {
                    s1 = Math.round(100 * width) / 100.00;
                    s2 = Math.round(100 * height) / 100.00;
                    s3 = Math.round(100 * area) / 100.00;
                } else if (temp.decimals == 3) {
                    s1 = Math.round(1000 * width) / 1000.00;
                    s2 = Math.round(1000 * height) / 1000.00;
                    s3 = Math.round(1000 * area) / 1000.00;
                } else if (temp.decimals == 4) {
                    s1 = Math.round(10000 * width) / 10000.00;
                    s2 = Math.round(10000 * height) / 10000.00;
                    s3 = Math.round(10000 * area) / 10000.00;
                } else if (temp.decimals == 5) {
                    s1 = Math.round(100000 * width) / 100000.00;
                    s2 = Math.round(100000 * height) / 100000.00;
                    s3 = Math.round(100000 * area) / 100000.00;
                }

                String str1 = String.format("W:%s%s", Double.toString(s1), unit);
                String str2 = String.format("H:%s%s", Double.toString(s2), unit);
                String str3 = String.format("A:%s%s\u00B2", Double.toString(s3), unit);

                canvas.drawText(str1, temp.points.get(2).x, temp.points.get(2).y, paint);
                canvas.drawText(str2, temp.points.get(2).x, temp.points.get(2).y + temp.fontSize, paint);
                canvas.drawText(str3, temp.points.get(2).x, temp.points.get(2).y + temp.fontSize * 2, paint);

            } else if (temp.type == 6) {
                paint.setColor(temp.color);
                paint.setTextSize(temp.fontSize);

                // Text overlays keep one point, the start of the text baseline.
                canvas.drawText(temp.text, temp.points.get(0).x, temp.points.get(0).y, paint);
            }
        }
        // Hands drawnBitmap to the view after each repaint so the new pixels are displayed.
        imageView.setImageBitmap(drawnBitmap);
    }

    /**
     * Request 1000 is the settings screen opened by the setting button. On OK the five display
     * settings are reloaded; nothing is repainted here, so the change shows at the next redraw.
     * Existing overlays keep their own colour, width, font size and decimals fields, and only the
     * unit is taken from this activity when painting.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            unit = prefs.getString("currentunit", "mm");
            decimalPlaces = prefs.getInt("currentdecimal", 2);
            lineColor = prefs.getInt("currentcolor", Color.RED);
            textSize = prefs.getInt("currentfontsize", 25);
            lineWidth = prefs.getInt("currentlinesize", 2);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the window, the tool menu, calibration from preferences, the image and drawing
     * surfaces, and one touch listener per button. requestWindowFeature runs before
     * setContentView, as the platform requires for window features.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_measure);

        // Menu order fixes the tool numbers: positions 0 to 5 map to tools 1 to 6 in the click
        // handler below, so reordering these arrays means changing that switch too.
        String menuNameArray[] = {getString(R.string.string_calibration), getString(R.string.string_line),
                getString(R.string.string_circle), getString(R.string.string_angle),
                getString(R.string.string_rectangle), getString(R.string.string_text)};
        int imageResourceArray[] = {R.drawable.calibration, R.drawable.line, R.drawable.circle, R.drawable.angle,
                R.drawable.rectangle, R.drawable.text};

        menuView = View.inflate(MeasureActivity.this, R.layout.gridview_measuremenu, null);

        dialog = new AlertDialog.Builder(MeasureActivity.this).create();
        dialog.setView(menuView);
        // The menu key closes the open menu; returning false lets the key be handled further.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_MENU)
                    dialog.dismiss();
                return false;
            }

        });

        gridView = menuView.findViewById(R.id.gridmeasureview);
        SimpleAdapter simpleAdapter = getmenuAdapter(menuNameArray, imageResourceArray);
        gridView.setAdapter(simpleAdapter);

        // Line, circle, angle and rectangle need both calibration figures positive, as last read
        // from preferences; otherwise a toast appears and tool keeps its old value. Calibration
        // and text are always offered.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        tool = 1;
                        Toast toast1 = Toast.makeText(getApplicationContext(), getString(R.string.CAL),
                                Toast.LENGTH_SHORT);
                        toast1.show();
                        break;
                    case 1:
                        if ((calibrationDistance <= 0) || (calibrationReference <= 0)) {
                            Toast toast4 = Toast.makeText(getApplicationContext(),
                                    getString(R.string.string_Invalide), Toast.LENGTH_SHORT);
                            toast4.show();

                        } else {
                            tool = 2;
                            Toast toast2 = Toast.makeText(getApplicationContext(), getString(R.string.line),
                                    Toast.LENGTH_SHORT);
                            toast2.show();
                        }
                        break;
                    case 2:
                        if ((calibrationDistance <= 0) || (calibrationReference <= 0)) {
                            Toast toast4 = Toast.makeText(getApplicationContext(),
                                    getString(R.string.string_Invalide), Toast.LENGTH_SHORT);
                            toast4.show();

                        } else {
                            tool = 3;
                            Toast toast3 = Toast.makeText(getApplicationContext(), getString(R.string.circle),
                                    Toast.LENGTH_SHORT);
                            toast3.show();
                        }
                        break;
                    case 3:

                        if ((calibrationDistance <= 0) || (calibrationReference <= 0)) {
                            Toast toast4 = Toast.makeText(getApplicationContext(),
                                    getString(R.string.string_Invalide), Toast.LENGTH_SHORT);
                            toast4.show();

                        } else {
                            tool = 4;
                            Toast toast3 = Toast.makeText(getApplicationContext(), getString(R.string.angle),
                                    Toast.LENGTH_SHORT);
                            toast3.show();
                        }
                        break;
                    case 4:
                        if ((calibrationDistance <= 0) || (calibrationReference <= 0)) {
                            Toast toast4 = Toast.makeText(getApplicationContext(),
                                    getString(R.string.string_Invalide), Toast.LENGTH_SHORT);
                            toast4.show();

                        } else {
                            tool = 5;
                            Toast toast3 = Toast.makeText(getApplicationContext(), getString(R.string.rectangle),
                                    Toast.LENGTH_SHORT);
                            toast3.show();
                        }
                        break;
                    case 5:
                        tool = 6;
                        Toast toast6 = Toast.makeText(getApplicationContext(), getString(R.string.text),
                                Toast.LENGTH_SHORT);
                        toast6.show();
                        break;
                    default:
                        break;
                }

                // The menu closes after any choice, including a refused one.
                dialog.dismiss();
            }
        });

        prefs = getSharedPreferences("HiviewPlus3Preferences", Context.MODE_PRIVATE);

        unit = prefs.getString("currentunit", "mm");
        decimalPlaces = prefs.getInt("currentdecimal", 2);
        lineColor = prefs.getInt("currentcolor", Color.RED);
        textSize = prefs.getInt("currentfontsize", 25);
        lineWidth = prefs.getInt("currentlinesize", 2);

        // A missing entry defaults to 0-0, which leaves both calibration figures at 0 and the
        // measuring tools refused by the menu.
        String nMagSet = prefs.getString("nMagSet", "0-0");

        // A hyphen right after "E" belongs to an exponent, as in "3.8E-4", and does not split.
        String[] parts = nMagSet.split("(?<!E)-");
        calibrationDistance = Float.parseFloat(parts[0]);
        calibrationReference = Float.parseFloat(parts[1]);
        TextView tvMagnification = findViewById(R.id.MagText);
        // Values below 1 are shown as none; others are printed with %f, six decimals in the
        // default locale.
        if (calibrationDistance < 1) {
            tvMagnification.setText("none");
        } else {
            tvMagnification.setText(String.format(Locale.getDefault(), "%f", calibrationDistance));

        }

        Intent intent = getIntent();
        if (intent != null) {

            // The image arrives as an encoded byte array in the bitmap extra; every later step
            // relies on sourceBitmap being set here.
            byte[] temp = intent.getByteArrayExtra("bitmap");
            sourceBitmap = BitmapFactory.decodeByteArray(temp, 0, temp.length);

        }

        imageView = findViewById(R.id.measureview);
        imageView.setImageBitmap(sourceBitmap);

        imageWidth = sourceBitmap.getWidth();
        imageHeight = sourceBitmap.getHeight();

        int imageW = Math.round(imageWidth);
        int imageH = Math.round(imageHeight);

        WindowManager wm = this.getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        int SW = dm.widthPixels;
        int SH = dm.heightPixels;
        int nSDW = SW;
        // Fits the bitmap to the screen keeping its aspect ratio: full width first, then full
        // height if that is too tall. A 640 by 480 image on a 2400 by 1080 screen first gets 2400
        // by 1800, which is too tall, so it becomes 1440 by 1080, giving scaleX and scaleY of
        // 2.25.
        int nSDH = (int) (nSDW / (((float) imageW) / imageH));

        if (nSDH > SH) {
            nSDH = SH;
            nSDW = (int) (nSDH * (((float) imageW) / imageH));
        }

        // These factors come from the display size, not imageView's size, and multiply every
        // measured pixel delta, including the one used for calibration.
        scaleX = nSDW / (imageWidth);
        scaleY = nSDH / (imageHeight);

        bounds = new Rect();
        bounds.left = 0;
        bounds.top = 0;
        bounds.right = (int) imageWidth;
        bounds.bottom = (int) imageHeight;

        // Painting happens on this mutable copy so sourceBitmap stays clean for redraw to restore
        // from.
        drawnBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        canvas = new Canvas(drawnBitmap);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        // Starting brush for markers drawn before any overlay has set its own colour and width.
        paint.setStrokeWidth(2);

        // Each button uses a touch listener that returns true, so it receives the whole gesture:
        // the light background shows on press and the action runs on release.
        findViewById(R.id.ButtonSAVE).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getActionMasked();

                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }

                if (action == MotionEvent.ACTION_UP) {

                    view.setBackgroundResource(R.drawable.buttonbkgnd);
                    // Walks up from the app's external files directory at least once and stops at
                    // the first directory whose path no longer contains /Android, the one holding
                    // the Android folder; a null directory or parent throws from requireNonNull.
                    File pathRoot = getExternalFilesDir(null);

                    do {
                        pathRoot = Objects.requireNonNull(pathRoot).getParentFile();
                    } while (Objects.requireNonNull(pathRoot).getAbsolutePath().contains("/Android"));


                    String saveDir = "";
                    String path = Objects.requireNonNull(pathRoot).getAbsolutePath();
                    // With overlays the image goes to MicFiPlusSavedPath, without them to
                    // MicFiPlusImage.
                    if (measurements.size() > 0) {
                        saveDir = path
                                + "/MicFiPlusSavedPath/";
                    } else {
                        saveDir = path
                                + "/MicFiPlusImage/";
                    }
                    // File names are IMG_ plus the current time in milliseconds with a .jpg
                    // suffix.
                    String timeStamp = "IMG_" + System.currentTimeMillis();
                    String fileName = timeStamp + ".jpg";
                    String fileFullName = saveDir + fileName;

                    try {

                        // Creates the folder if needed, writes drawnBitmap as JPEG at quality 90
                        // and closes the stream through try-with-resources; any exception shows
                        // the error toast instead.
                        new File(saveDir).mkdirs();
                        try (FileOutputStream out = new FileOutputStream(fileFullName)) {
                            drawnBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.flush();
                        }
                        Toast toast = Toast.makeText(getApplicationContext(), fileName + " is saved",
                                Toast.LENGTH_SHORT);
                        toast.show();
                    } catch (Exception e) {
                        Toast toast = Toast.makeText(getApplicationContext(), fileName + " saved error",
                                Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    // The activity closes after the attempt, whether the write succeeded or not.
                    finish();
                }

                return true;
            }
        });

        findViewById(R.id.ButtonUNDO).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }

                if (action == MotionEvent.ACTION_UP) {
                    view.setBackgroundResource(R.drawable.buttonbkgnd);

                    // Moves the newest overlay to the undone list; with none, only the repaint
                    // happens.
                    if (measurements.size() > 0) {
                        Measurement tempM = measurements.get(measurements.size() - 1);
                        undoneMeasurements.add(tempM);
                        measurements.remove(measurements.size() - 1);

                    }
                    redraw();
                }

                return true;
            }
        });
        findViewById(R.id.ButtonREDO).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }

                if (action == MotionEvent.ACTION_UP) {
                    view.setBackgroundResource(R.drawable.buttonbkgnd);
                    // Moves the most recently undone overlay back to the end of measurements; with
                    // none, only the repaint happens.
                    if (undoneMeasurements.size() > 0) {
                        Measurement tempM = undoneMeasurements.get(undoneMeasurements.size() - 1);
                        measurements.add(tempM);
                        undoneMeasurements.remove(undoneMeasurements.size() - 1);
                    }
                    redraw();

                }

                return true;

            }
        });

        findViewById(R.id.ButtonSETTING).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }

                if (action == MotionEvent.ACTION_UP) {
                    view.setBackgroundResource(R.drawable.buttonbkgnd);
                    // Stops the active tool and point selection before leaving; request code 1000
                    // routes the return to onActivityResult.
                    selectedPoint = 0;
                    tool = 0;
                    Intent settingintent = new Intent();

                    settingintent.putExtra("WiFiORIMAGE", false);
                    MjpegActivity.withSavedSettings(settingintent, prefs);
                    settingintent.setClass(MeasureActivity.this, SettingActivity.class);
                    startActivityForResult(settingintent, 1000);
                }

                return true;
            }
        });

        findViewById(R.id.ButtonFILE).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                int action = motionEvent.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }

                if (action == MotionEvent.ACTION_UP) {
                    view.setBackgroundResource(R.drawable.buttonbkgnd);
                    // Unlike the save button, this writes only when overlays exist, always into
                    // MicFiPlusSavedPath, and closes the activity either way.
                    if (measurements.size() > 0) {
                        File pathRoot = getExternalFilesDir(null);

                        do {
                            pathRoot = Objects.requireNonNull(pathRoot).getParentFile();
                        } while (Objects.requireNonNull(pathRoot).getAbsolutePath().contains("/Android"));


                        String path = Objects.requireNonNull(pathRoot).getAbsolutePath();
                        String saveDir = path
                                + "/MicFiPlusSavedPath/";
                        String timeStamp = "IMG_" + System.currentTimeMillis();
                        String fileName = timeStamp + ".jpg";
                        String fileFullName = saveDir + fileName;
                        try {

                            new File(saveDir).mkdirs();
                            try (FileOutputStream out = new FileOutputStream(fileFullName)) {
                                drawnBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                out.flush();
                            }
                            Toast toast = Toast.makeText(getApplicationContext(), fileName + " is saved",
                                    Toast.LENGTH_SHORT);
                            toast.show();
                        } catch (Exception e) {
                            Toast toast = Toast.makeText(getApplicationContext(), fileName + " saved error",
                                    Toast.LENGTH_SHORT);
                            toast.show();
                        }

                    }
                    finish();


                }
                return true;
            }
        });

        findViewById(R.id.ButtonMeasurement).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }

                if (action == MotionEvent.ACTION_UP) {

                    view.setBackgroundResource(R.drawable.buttonbkgnd);

                    // Calibration is reread each time the menu opens, so the checks in the menu
                    // handler see the stored values; this also sets calibrationDistance back to
                    // the typed first number of the last stored calibration.
                    String nMagSet = prefs.getString("nMagSet", "0-0");

                    String[] parts = nMagSet.split("(?<!E)-");
                    calibrationDistance = Float.parseFloat(parts[0]);
                    calibrationReference = Float.parseFloat(parts[1]);
                    if (dialog == null) {

                        dialog = new AlertDialog.Builder(MeasureActivity.this).setView(menuView).show();

                    } else {
                        Window dialogWindow = dialog.getWindow();
                        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                        dialogWindow.setAttributes(lp);
                        dialog.show();

                    }
                }
                return true;
            }
        });
        findViewById(R.id.ArrowUp).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }

                if (action == MotionEvent.ACTION_UP) {
                    view.setBackgroundResource(R.drawable.buttonbkgnd);

                    // selectedPoint names the last placed point (1 to 4), and the arrow
                    // buttons nudge it by 3 bitmap pixels. A value of 0 or 5 moves nothing.
                    if (selectedPoint == 1) {
                        firstPoint.y = firstPoint.y - 3;
                    } else if (selectedPoint == 2) {
                        secondPoint.y = secondPoint.y - 3;
                    } else if (selectedPoint == 3) {
                        thirdPoint.y = thirdPoint.y - 3;
                    } else if (selectedPoint == 4) {
                        fourthPoint.y = fourthPoint.y - 3;
                    }
                    redraw();

                }

                return true;
            }
        });
        findViewById(R.id.ArrowDown).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }

                if (action == MotionEvent.ACTION_UP) {
                    view.setBackgroundResource(R.drawable.buttonbkgnd);

                    // Same nudge as the up arrow, 3 pixels the other way; moving a coordinate onto
                    // 0 makes that point count as not placed.
                    if (selectedPoint == 1) {
                        firstPoint.y = firstPoint.y + 3;
                    } else if (selectedPoint == 2) {
                        secondPoint.y = secondPoint.y + 3;
                    } else if (selectedPoint == 3) {
                        thirdPoint.y = thirdPoint.y + 3;
                    } else if (selectedPoint == 4) {
                        fourthPoint.y = fourthPoint.y + 3;
                    }

                    redraw();

                }
                return true;
            }
        });

        findViewById(R.id.ArrowLeft).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }

                if (action == MotionEvent.ACTION_UP) {
                    view.setBackgroundResource(R.drawable.buttonbkgnd);

                    // Moves the selected point 3 bitmap pixels left.
                    if (selectedPoint == 1) {
                        firstPoint.x = firstPoint.x - 3;
                    } else if (selectedPoint == 2) {
                        secondPoint.x = secondPoint.x - 3;
                    } else if (selectedPoint == 3) {
                        thirdPoint.x = thirdPoint.x - 3;
                    } else if (selectedPoint == 4) {
                        fourthPoint.x = fourthPoint.x - 3;
                    }
                    redraw();

                }
                return true;
            }
        });
        findViewById(R.id.ArrowRight).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.buttonbkgndlight);
                }

                if (action == MotionEvent.ACTION_UP) {
                    view.setBackgroundResource(R.drawable.buttonbkgnd);

                    // Moves the selected point 3 bitmap pixels right.
                    if (selectedPoint == 1) {
                        firstPoint.x = firstPoint.x + 3;
                    } else if (selectedPoint == 2) {
                        secondPoint.x = secondPoint.x + 3;
                    } else if (selectedPoint == 3) {
                        thirdPoint.x = thirdPoint.x + 3;
                    } else if (selectedPoint == 4) {
                        fourthPoint.x = fourthPoint.x + 3;
                    }
                    redraw();

                }
                return true;
            }
        });
    }

    /**
     * Back opens the exit confirmation in warning; every key returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            warning("Are you sure exit?");
        }
        return false;
    }

    /**
     * Handles taps that the views leave to the activity. Only ACTION_DOWN acts: each tap fills the
     * next empty pending point of the active tool and mostly repaints, and that repaint is where
     * redraw completes a measurement once enough points are set.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getActionMasked();
        // Only the first pointer is used, and it is mapped on every event, so scale and the view
        // size fields are refreshed even on moves and releases.
        Point imagePoint = return_coord(event.getX(0), event.getY(0));
        if (action == MotionEvent.ACTION_DOWN) {
            if (tool == 1) {
                // Calibration taps: the first and second set the segment ends, the third opens the
                // length dialog without storing a point, and the fourth places the label point.
                if ((firstPoint.x == 0) && (firstPoint.y == 0)) {
                    selectedPoint = 1;
                    firstPoint.x = imagePoint.x;
                    firstPoint.y = imagePoint.y;
                    redraw();

                } else if ((firstPoint.x != 0) && (firstPoint.y != 0) && (secondPoint.x == 0)
                        && (secondPoint.y == 0) && (thirdPoint.x == 0) && (thirdPoint.y == 0)) {
                    selectedPoint = 2;
                    secondPoint.x = imagePoint.x;
                    secondPoint.y = imagePoint.y;
                    redraw();

                } else if ((firstPoint.x != 0) && (firstPoint.y != 0) && (secondPoint.x != 0)
                        && (secondPoint.y != 0) && (thirdPoint.x == 0) && (thirdPoint.y == 0)) {

                    // First tap asks for the actual length, the next tap places the label point
                    if (isShowDialog == false) {
                        isShowDialog = true;
                        // A dialog closed without a button leaves no length from an earlier
                        // calibration behind.
                        calibrationActual = 0;

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.Enteractuallength));
                        View view = LayoutInflater.from(this).inflate(R.layout.dialog, null);

                        // 将自定义布局加载到AlertDialog中
                        builder.setView(view);
                        // The first field goes to calibrationDistance and is shown in MagText; the
                        // second is the actual length that redraw uses.
                        final EditText tvmag = view.findViewById(R.id.username);
                        tvmag.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        final EditText tvpos = view.findViewById(R.id.password);
                        tvpos.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                String strmag = tvmag.getText().toString().trim();
                                String strpos = tvpos.getText().toString().trim();
                                // Both fields must be non-empty numbers; otherwise calibrationActual
                                // becomes 0 and redraw stores nothing.
                                if (strpos.length() <= 0 || strpos == null || strmag.length() <= 0 || strmag == null) {
                                    calibrationActual = 0;
                                } else {
                                    try {
                                        calibrationDistance = Float.parseFloat(strmag);
                                        calibrationActual = Float.parseFloat(strpos);
                                        TextView tvMagnificationset = findViewById(R.id.MagText);
                                        tvMagnificationset.setText(String.format(Locale.getDefault(), "%f", calibrationDistance));
                                    } catch (NumberFormatException e) {
                                        // A lone "." passes the input type but is no number.
                                        calibrationActual = 0;
                                    }

                                }
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                calibrationActual = 0;
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();

                    } else {
                        // Resetting the flag here makes the next calibration open the dialog again
                        // on its third tap.
                        isShowDialog = false;
                        selectedPoint = 3;
                        thirdPoint.x = imagePoint.x;
                        thirdPoint.y = imagePoint.y;
                        redraw();
                    }

                } else {

                    selectedPoint = 4;
                    redraw();

                }


            } else if (tool == 2) {
                // Line taps set the two ends and then the label point; the third set point lets
                // redraw complete the line.
                if ((firstPoint.x == 0) && (firstPoint.y == 0) && (secondPoint.x == 0) && (secondPoint.y == 0)) {
                    selectedPoint = 1;
                    firstPoint.x = imagePoint.x;
                    firstPoint.y = imagePoint.y;
                } else if ((firstPoint.x != 0) && (firstPoint.y != 0) && (secondPoint.x == 0)
                        && (secondPoint.y == 0) && (thirdPoint.x == 0) && (thirdPoint.y == 0)) {
                    selectedPoint = 2;
                    secondPoint.x = imagePoint.x;
                    secondPoint.y = imagePoint.y;
                } else if ((firstPoint.x != 0) && (firstPoint.y != 0) && (secondPoint.x != 0)
                        && (secondPoint.y != 0) && (thirdPoint.x == 0) && (thirdPoint.y == 0)) {
                    selectedPoint = 3;
                    thirdPoint.x = imagePoint.x;
                    thirdPoint.y = imagePoint.y;
                } else {
                    selectedPoint = 4;
                }
                redraw();

            } else if (tool == 3) {
                // Circle taps set three points on the circle and then the label point.
                if ((firstPoint.x == 0) && (firstPoint.y == 0) && (secondPoint.x == 0) && (secondPoint.y == 0)) {
                    selectedPoint = 1;
                    firstPoint.x = imagePoint.x;
                    firstPoint.y = imagePoint.y;
                } else if ((firstPoint.x != 0) && (firstPoint.y != 0) && (secondPoint.x == 0)
                        && (secondPoint.y == 0) && (thirdPoint.x == 0) && (thirdPoint.y == 0)) {
                    selectedPoint = 2;
                    secondPoint.x = imagePoint.x;
                    secondPoint.y = imagePoint.y;
                } else if ((firstPoint.x != 0) && (firstPoint.y != 0) && (secondPoint.x != 0)
                        && (secondPoint.y != 0) && (thirdPoint.x == 0) && (thirdPoint.y == 0)) {
                    selectedPoint = 3;
                    thirdPoint.x = imagePoint.x;
                    thirdPoint.y = imagePoint.y;
                } else if ((firstPoint.x != 0) && (firstPoint.y != 0) && (secondPoint.x != 0)
                        && (secondPoint.y != 0) && (thirdPoint.x != 0) && (thirdPoint.y != 0) && (fourthPoint.x == 0)
                        && (fourthPoint.y == 0)) {
                    selectedPoint = 4;
                    fourthPoint.x = imagePoint.x;
                    fourthPoint.y = imagePoint.y;
                } else {
                    selectedPoint = 5;
                }
                redraw();

            } else if (tool == 4) {
                // Angle taps set the first arm end, the vertex, the second arm end and then the
                // label point.
                if ((firstPoint.x == 0) && (firstPoint.y == 0) && (secondPoint.x == 0) && (secondPoint.y == 0)) {
                    selectedPoint = 1;
                    firstPoint.x = imagePoint.x;
                    firstPoint.y = imagePoint.y;
                } else if ((firstPoint.x != 0) && (firstPoint.y != 0) && (secondPoint.x == 0)
                        && (secondPoint.y == 0) && (thirdPoint.x == 0) && (thirdPoint.y == 0)) {
                    selectedPoint = 2;
                    secondPoint.x = imagePoint.x;
                    secondPoint.y = imagePoint.y;
                } else if ((firstPoint.x != 0) && (firstPoint.y != 0) && (secondPoint.x != 0)
                        && (secondPoint.y != 0) && (thirdPoint.x == 0) && (thirdPoint.y == 0)) {
                    selectedPoint = 3;
                    thirdPoint.x = imagePoint.x;
                    thirdPoint.y = imagePoint.y;
                } else if ((firstPoint.x != 0) && (firstPoint.y != 0) && (secondPoint.x != 0)
                        && (secondPoint.y != 0) && (thirdPoint.x != 0) && (thirdPoint.y != 0) && (fourthPoint.x == 0)
                        && (fourthPoint.y == 0)) {
                    selectedPoint = 4;
                    fourthPoint.x = imagePoint.x;
                    fourthPoint.y = imagePoint.y;
                } else {
                    selectedPoint = 5;
                }
                redraw();

            } else if (tool == 5) {
                // Rectangle taps set a corner, the opposite corner and then the label point; a
                // toast after the first tap names the corner to tap next.
                if ((firstPoint.x == 0) && (firstPoint.y == 0) && (secondPoint.x == 0) && (secondPoint.y == 0)) {
                    selectedPoint = 1;
                    firstPoint.x = imagePoint.x;
                    firstPoint.y = imagePoint.y;

                    Toast toast = Toast.makeText(getApplicationContext(), "Lower-right corner of rectangle",
                            Toast.LENGTH_LONG);
                    toast.show();

                } else if ((firstPoint.x != 0) && (firstPoint.y != 0) && (secondPoint.x == 0)
                        && (secondPoint.y == 0) && (thirdPoint.x == 0) && (thirdPoint.y == 0)) {
                    selectedPoint = 2;
                    secondPoint.x = imagePoint.x;
                    secondPoint.y = imagePoint.y;

                } else if ((firstPoint.x != 0) && (firstPoint.y != 0) && (secondPoint.x != 0)
                        && (secondPoint.y != 0) && (thirdPoint.x == 0) && (thirdPoint.y == 0)) {
                    selectedPoint = 3;
                    thirdPoint.x = imagePoint.x;
                    thirdPoint.y = imagePoint.y;

                } else {
                    selectedPoint = 4;
                }
                redraw();

            } else if (tool == 8) {
                if ((firstPoint.x == 0) && (firstPoint.y == 0) && (secondPoint.x == 0) && (secondPoint.y == 0)) {
                    selectedPoint = 1;
                    firstPoint.x = imagePoint.x;
                    firstPoint.y = imagePoint.y;
                } else if ((firstPoint.x != 0) && (firstPoint.y != 0) && (secondPoint.x == 0)
                        && (secondPoint.y == 0) && (thirdPoint.x == 0) && (thirdPoint.y == 0)) {
                    selectedPoint = 2;
                    secondPoint.x = imagePoint.x;
                    secondPoint.y = imagePoint.y;
                } else if ((firstPoint.x != 0) && (firstPoint.y != 0) && (secondPoint.x != 0)
                        && (secondPoint.y != 0) && (thirdPoint.x == 0) && (thirdPoint.y == 0)) {
                    selectedPoint = 3;
                    thirdPoint.x = imagePoint.x;
                    thirdPoint.y = imagePoint.y;
                } else if ((firstPoint.x != 0) && (firstPoint.y != 0) && (secondPoint.x != 0)
                        && (secondPoint.y != 0) && (thirdPoint.x != 0) && (thirdPoint.y != 0) && (fourthPoint.x == 0)
                        && (fourthPoint.y == 0)) {
                    selectedPoint = 4;
                    fourthPoint.x = imagePoint.x;
                    fourthPoint.y = imagePoint.y;
                } else {
                    selectedPoint = 5;
                }
                redraw();

            } else if (tool == 6) {
                // Text taps: the first opens the text dialog and the second sets where the text
                // goes; the first position only marks the step as started and is not repainted.
                if ((firstPoint.x == 0) && (firstPoint.y == 0) && (secondPoint.x == 0) && (secondPoint.y == 0)) {
                    selectedPoint = 1;
                    firstPoint.x = imagePoint.x;
                    firstPoint.y = imagePoint.y;
                    // A dialog closed without a button leaves no text from the last label behind.
                    value = "";

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    final EditText textInput = new EditText(this);
                    builder.setView(textInput);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // redraw reads value when the second point is placed.
                            value = textInput.getEditableText().toString();
                        }
                    });
                    builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            value = "";
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();

                } else {
                    // redraw then stores the text at this point if value is non-empty and clears
                    // both points.
                    if ((firstPoint.x != 0) && (firstPoint.y != 0) && (secondPoint.x == 0)
                            && (secondPoint.y == 0)) {

                        selectedPoint = 2;
                        secondPoint.x = imagePoint.x;
                        secondPoint.y = imagePoint.y;
                    } else {
                        selectedPoint = 3;
                    }
                    redraw();
                }

            }

        }

        // Passes the event on to the default Activity handling after the tool logic.
        return super.onTouchEvent(event);

    }

}
