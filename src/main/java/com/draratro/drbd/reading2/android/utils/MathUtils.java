package com.draratro.drbd.reading2.android.utils;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * This class provides math utilities
 */
public class MathUtils {
    
	// Clamps the value into the range [lowerBound, upperBound]
	public static float enforceBounds(float value, float lowerBound, float upperBound) {
		// The upper check runs first, so if lowerBound > upperBound, large values return
		// upperBound and small ones return lowerBound. NaN is returned unchanged because both
		// comparisons are false.
		if (value > upperBound) {
			return upperBound;
		} else if (value < lowerBound) {
			return lowerBound;
		}
		
		return value;
	}
	
	/**
	 * Print out the Point object on one line
	 * @param p the Point object
	 * @return the point object as string
	 */
	public static String flattenToString(Point p) {
		return "(" + p.x + ", " + p.y + ")";
	}

	/**
     * Print out the PointF object on one line
     * @param p the PointF object
     * @return the PointF object as string
     */
    public static String flattenToString(PointF p) {
        return "(" + p.x + ", " + p.y + ")";
    }

    /**
     * Print out the Rect object on one line
     * @param r the Rect object
     * @return the Rect object as string
     */
    public static String flattenToString(Rect r) {
        // Space-separated left, top, right, bottom with no brackets, unlike the point format.
        StringBuilder sb = new StringBuilder();
        sb.append(r.left);
        sb.append(" ");
        sb.append(r.top);
        sb.append(" ");
        sb.append(r.right);
        sb.append(" ");
        sb.append(r.bottom);
        return sb.toString();
    }

	/**
     * Print out the RectF object on one line
     * @param r the RectF object
     * @return the RectF object as string
     */
    public static String flattenToString(RectF r) {
        StringBuilder sb = new StringBuilder();
        sb.append(r.left);
        sb.append(" ");
        sb.append(r.top);
        sb.append(" ");
        sb.append(r.right);
        sb.append(" ");
        sb.append(r.bottom);
        return sb.toString();
    }

}
