/*
 * Pairs a mask link with the rectangles its link covers, so a touch point can be tested against
 * them.
 */
package com.draratro.drbd.reading2.android.model;

import android.graphics.RectF;

import java.util.List;

public class MaskLinkAreaModel {

    private MaskLinkModel maskLinkModel;
    private List linkAreas;

    public MaskLinkAreaModel() {}

    public MaskLinkAreaModel(MaskLinkModel maskLinkModel, List linkAreas) {

        this.maskLinkModel = maskLinkModel;
        this.linkAreas = linkAreas;
    }

    /**
     * Returns true at the first RectF that holds the point and false for an empty list; the
     * no-argument constructor leaves linkAreas null, so this call then throws.
     */
    public boolean contains(float x, float y) {
        for (RectF area : ((List<RectF>) linkAreas)) {
            if (area.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    public List getLinkAreas() {
        return linkAreas;
    }

    public MaskLinkModel getMaskLinkModel() {
        return maskLinkModel;
    }
}
