package com.norvitro.june.micfiplus2;

import android.graphics.Point;

import java.util.ArrayList;

/**
 * One stored shape of the measure screen: its type (1 calibration, 2 line, 3 circle, 4 angle,
 * 5 rectangle, 6 text), how it is drawn, its points in bitmap pixels and, for text, the text.
 */
public class Measurement {
    public int type;
    public int decimals;
    public int lineWidth;
    public int color;
    public int fontSize;
    public ArrayList<Point> points = new ArrayList<Point>();
    public String text;

    /**
     * The unit, the text colour and the last flag are taken as MeasureActivity passes them; the
     * labels use the screen's current unit and draw text in the shape's colour, so they are not
     * kept.
     */
    public Measurement(int type, String unit, int decimals, int lineWidth, int color, int fontSize,
                       int textColor, int flag) {
        this.type = type;
        this.decimals = decimals;
        this.lineWidth = lineWidth;
        this.color = color;
        this.fontSize = fontSize;
    }
}
