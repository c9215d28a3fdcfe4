/*
 * Pairs a mask model with the rectangles its text covers, so a touch point can be tested against
 * them.
 */
package com.draratro.drbd.reading2.android.model;

import android.graphics.RectF;

import com.draratro.drbd.reading2.android.interfaces.IMaskModel;

import java.util.List;

public class MaskAreaModel {

    private IMaskModel maskModel;
    private List textAreas;

    public MaskAreaModel() {}

    public MaskAreaModel(IMaskModel maskModel, List textAreas) {

        this.maskModel = maskModel;
        this.textAreas = textAreas;
    }

    /**
     * Returns true at the first RectF that holds the point; RectF.contains leaves out the right
     * and bottom edges, so (0,0,10,10) holds (5,5) but not (10,5).
     */
    public boolean contains(float x, float y) {
        for (RectF area : ((List<RectF>)textAreas)) {
            if (area.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    public IMaskModel getMaskModel() {
        return maskModel;
    }

    public List getTextAreas() {
        return textAreas;
    }
}
