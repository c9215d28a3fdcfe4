/*
 * Seeds the inherited Settings with the defaults used for documents whose type is EPUB, calling
 * applySetting once per key with a starting value and two boolean flags. Every key here, text
 * alignment, margins and line height included, gets both flags true with two exceptions. Page
 * shift gets both false, and the font scale array is the only key whose flags differ, false then
 * true. Unlike the CBZ, DOTBOOK and PDF sets, the page theme setting is not touched, so it keeps
 * whatever state Settings gives it.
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

public class EPUBSettings extends Settings {
    /**
     * The scale array runs from 57 to 229, and the starting font scale of 100 is its fourth entry,
     * with three smaller and four larger steps.
     */
    public EPUBSettings() {
        // Font Scale
        applySetting(ReadingEnums.SettingEnum.FontScale, 100, true, true);

        // Font Scale Array
        applySetting(ReadingEnums.SettingEnum.FontScaleArray, new int[] { 57, 76, 88, 100, 116, 131, 176, 229 }, false, true);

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
        applySetting(ReadingEnums.SettingEnum.TextAlignment, ReadingEnums.TextAlignmentEnum.Default, true, true);

        // Margins
        applySetting(ReadingEnums.SettingEnum.Margins, ReadingEnums.MarginsEnum.Default, true, true);

        // Line Height
        applySetting(ReadingEnums.SettingEnum.LineHeight, ReadingEnums.LineHeightEnum.Default, true, true);
    }

    @Override
    public ReadingEnums.DocumentType getDocumentType() {
        // Fixed EPUB, independent of the values applied above.
        return ReadingEnums.DocumentType.EPUB;
    }
}
