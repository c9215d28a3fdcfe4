/*
 * Seeds the inherited Settings with the defaults used for documents whose type is CBZ. The
 * constructor calls applySetting once for each of twelve SettingEnum keys, passing a starting
 * value and two boolean flags. It then switches the page theme setting off and hides it, and
 * getDocumentType always reports CBZ. Font scale, font scale array, page shift, text alignment,
 * margins and line height are applied with both flags false. Flow, page margins, screen
 * orientation, page transition, pages visible and page orientation get both flags true.
 */
package com.draratro.drbd.reading2.android.settings;

import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.ReadingEnums.DocumentType;
import com.draratro.drbd.reading2.android.ReadingEnums.LineHeightEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.MarginsEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.PageFlowEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.PageOrientationEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.PageShiftEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.PageTransitionEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.PagesVisibleEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.ScreenOrientationEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.SettingEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.TextAlignmentEnum;
import com.draratro.drbd.reading2.android.model.PageMargins;

public class CBSettings extends Settings {
    /**
     * Font scale starts at 100, the seventh of the eight array entries, so only 125 lies above it.
     * Each construction builds its own PageMargins object for the page margins default.
     */
    public CBSettings() {
        // Font Scale
        applySetting(ReadingEnums.SettingEnum.FontScale, 100, false, false);

        // Font Scale Array
        applySetting(ReadingEnums.SettingEnum.FontScaleArray, new int[] { 50, 55, 60, 67, 75, 84, 100, 125 }, false, false);

        // Flow
        applySetting(ReadingEnums.SettingEnum.PageFlow, ReadingEnums.PageFlowEnum.Auto, true, true);

        // Page Margins
        applySetting(ReadingEnums.SettingEnum.PageMargins, new PageMargins(), true, true);

        // Screen Orientation
        applySetting(ReadingEnums.SettingEnum.ScreenOrientation, ReadingEnums.ScreenOrientationEnum.Auto, true, true);

        // PageShift
        applySetting(ReadingEnums.SettingEnum.PageShift, ReadingEnums.PageShiftEnum.Off, false, false);

        // Page Transition 
        applySetting(ReadingEnums.SettingEnum.PageTransition, ReadingEnums.PageTransitionEnum.None, true, true);

        // Pages Visible
        applySetting(ReadingEnums.SettingEnum.PagesVisible, ReadingEnums.PagesVisibleEnum.Two, true, true);

        // Page Orientation
        applySetting(ReadingEnums.SettingEnum.PageOrientation, ReadingEnums.PageOrientationEnum.Horizontal, true, true);

        // Text Alignment
        applySetting(ReadingEnums.SettingEnum.TextAlignment, ReadingEnums.TextAlignmentEnum.Default, false, false);

        // Margins
        applySetting(ReadingEnums.SettingEnum.Margins, ReadingEnums.MarginsEnum.Default, false, false);

        // Line Height
        applySetting(ReadingEnums.SettingEnum.LineHeight, ReadingEnums.LineHeightEnum.Default, false, false);
        
        // Disable Page Theme
        getPageThemeSetting().setEnabled(false);
        // The theme is disabled before it is hidden. On a Setting each call fires its specific
        // callback and then onChanged, and a disabled Setting drops every later setValue, so the
        // theme value stays as it was.
        getPageThemeSetting().setVisible(false);
    }

    @Override
    public ReadingEnums.DocumentType getDocumentType() {
        // Fixed CBZ, whatever values are applied or changed afterwards.
        return ReadingEnums.DocumentType.CBZ;
    }
}
