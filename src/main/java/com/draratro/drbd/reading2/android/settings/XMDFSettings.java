/*
 * Gives XMDF documents their defaults: the base constructor first registers every key, then this
 * constructor overrides values and flags through applySetting. Font scale, page flow, page
 * margins, screen and page orientation, shift, transition and pages visible are shown and enabled,
 * while the font scale list, text alignment, margins and line height are hidden and disabled, and
 * the page theme is turned off.
 */
package com.draratro.drbd.reading2.android.settings;

import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.ReadingEnums.DocumentType;
import com.draratro.drbd.reading2.android.ReadingEnums.PageOrientationEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.SettingEnum;
import com.draratro.drbd.reading2.android.model.PageMargins;

public class XMDFSettings extends Settings
{
    public XMDFSettings()
    {
        super();

        // The starting scale of 100 is one of the steps in the array below, at index 6.
        applySetting(SettingEnum.FontScale, 100, true, true);

        // Eight fixed scale steps rising from 50 to 125, stored hidden and disabled.
        final int[] array = {50, 55, 60, 67, 75, 84, 100, 125};
        applySetting(SettingEnum.FontScaleArray, array, false, false);

        applySetting(SettingEnum.PageFlow, ReadingEnums.PageFlowEnum.Auto, true, true);
        applySetting(SettingEnum.PageMargins, new PageMargins(), true, true);
        applySetting(SettingEnum.ScreenOrientation, ReadingEnums.ScreenOrientationEnum.Auto, true, true);
        applySetting(SettingEnum.PageShift, ReadingEnums.PageShiftEnum.Off, true, true);
        applySetting(SettingEnum.PageTransition, ReadingEnums.PageTransitionEnum.None, true, true);
        applySetting(SettingEnum.PagesVisible, ReadingEnums.PagesVisibleEnum.Two, true, true);
        applySetting(SettingEnum.PageOrientation, PageOrientationEnum.Horizontal, true, true);
        applySetting(SettingEnum.TextAlignment, ReadingEnums.TextAlignmentEnum.Default, false, false);
        applySetting(SettingEnum.Margins, ReadingEnums.MarginsEnum.Default, false, false);
        applySetting(SettingEnum.LineHeight, ReadingEnums.LineHeightEnum.Default, false, false);

        // No page theme for XMDF.
        final Setting setting = getPageThemeSetting();
        // getPageThemeSetting cannot return null here because the base constructor registered
        // PageTheme; its day value stays and only its flags change.
        setting.setEnabled(false);
        setting.setVisible(false);
    }

    /**
     * Reports XMDF in place of the base UNKNOWN.
     */
    @Override
    public DocumentType getDocumentType()
    {
        return DocumentType.XMDF;
    }
}
