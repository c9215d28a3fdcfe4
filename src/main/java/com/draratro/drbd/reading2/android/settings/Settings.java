/*
 * Holds one Setting object per SettingEnum key, registers every key in the constructor and gives
 * several of them starting values and visible/enabled flags. A subclass such as XMDFSettings calls
 * the protected applySetting from its own constructor, after this constructor has run, to fill in
 * or override values for its document type, and overrides getDocumentType. Callers reach
 * individual Setting objects through the getters, and detach passes a detach call on to every
 * registered Setting.
 */
package com.draratro.drbd.reading2.android.settings;

import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.ReadingEnums.ComicViewEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.DocumentType;
import com.draratro.drbd.reading2.android.ReadingEnums.PageTransitionDirectionEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.SettingEnum;
import com.draratro.drbd.reading2.android.graphics.Color;
import com.draratro.drbd.reading2.android.model.PageThemeModel;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Settings
{
    /**
     * Raw map from SettingEnum to Setting. As a TreeMap with enum keys it orders entries by the
     * enum's declaration order, so detach visits settings in that order. Only putSetting writes to
     * it, and only the constructor calls putSetting, so the set of keys is fixed once construction
     * ends.
     */
    private final Map settingMap = new TreeMap();

    /**
     * Returns null for a key that was never registered. The cast is needed because the map is raw,
     * and a null key makes the TreeMap throw NullPointerException.
     */
    private Setting findSetting(ReadingEnums.SettingEnum settingType)
    {
        return (Setting) settingMap.get(settingType);
    }

    /**
     * Registering the same key a second time would replace the earlier Setting.
     */
    private void putSetting(ReadingEnums.SettingEnum settingType, Setting setting)
    {
        settingMap.put(settingType, setting);
    }

    /**
     * Sets value, visibility and enablement of an already registered setting in one call. A key
     * with no registered Setting is skipped silently, which is why each putSetting in the
     * constructor comes before the matching applySetting. Being final, subclasses can call it but
     * cannot change it.
     */
    protected final void applySetting(ReadingEnums.SettingEnum settingType, Object value, boolean isVisible, boolean isEnabled)
    {
        final Setting setting = findSetting(settingType);
        if (setting != null)
        {
            setting.setValue(value, false);
            setting.setVisible(isVisible);
            setting.setEnabled(isEnabled);
        }
    }

    /**
     * Every key that a getter below asks for is registered here, so none of those getters returns
     * null on any instance. Keys such as FontScale, PageFlow or TextAlignment get no value here
     * and are left for subclass constructors to fill.
     */
    public Settings()
    {
        putSetting(ReadingEnums.SettingEnum.FontScale, new Setting(ReadingEnums.SettingEnum.FontScale));
        putSetting(ReadingEnums.SettingEnum.FontScaleArray, new Setting(ReadingEnums.SettingEnum.FontScaleArray));

        // Page Flow option settings
        putSetting(ReadingEnums.SettingEnum.PageFlow, new Setting(ReadingEnums.SettingEnum.PageFlow));
        putSetting(ReadingEnums.SettingEnum.PageMargins, new Setting(ReadingEnums.SettingEnum.PageMargins));
        putSetting(ReadingEnums.SettingEnum.PageOrientation, new Setting(ReadingEnums.SettingEnum.PageOrientation));
        putSetting(ReadingEnums.SettingEnum.PageShift, new Setting(ReadingEnums.SettingEnum.PageShift));
        putSetting(ReadingEnums.SettingEnum.PageTransition, new Setting(ReadingEnums.SettingEnum.PageTransition));

        putSetting(ReadingEnums.SettingEnum.Margins, new Setting(ReadingEnums.SettingEnum.Margins));
        putSetting(ReadingEnums.SettingEnum.LineHeight, new Setting(ReadingEnums.SettingEnum.LineHeight));

        putSetting(ReadingEnums.SettingEnum.PageTheme, new Setting(ReadingEnums.SettingEnum.PageTheme));
        // PageTheme starts as the day theme, visible and enabled; XMDFSettings later hides and
        // disables it but keeps this value.
        applySetting(ReadingEnums.SettingEnum.PageTheme, PageThemeModel.day, true, true);

        putSetting(ReadingEnums.SettingEnum.PageTransitionDirection, new Setting(ReadingEnums.SettingEnum.PageTransitionDirection));
        applySetting(ReadingEnums.SettingEnum.PageTransitionDirection, PageTransitionDirectionEnum.Horizontal, true, true);
        putSetting(ReadingEnums.SettingEnum.PagesVisible, new Setting(ReadingEnums.SettingEnum.PagesVisible));
        putSetting(ReadingEnums.SettingEnum.ScreenOrientation, new Setting(ReadingEnums.SettingEnum.ScreenOrientation));
        putSetting(ReadingEnums.SettingEnum.TextAlignment, new Setting(ReadingEnums.SettingEnum.TextAlignment));

        putSetting(ReadingEnums.SettingEnum.HighlightColor, new Setting(ReadingEnums.SettingEnum.HighlightColor));
        // Each color value is whatever Color.parseColor returns for its literal string, stored
        // visible and enabled.
        applySetting(ReadingEnums.SettingEnum.HighlightColor, Color.parseColor("#66ffe400"), true, true);
        putSetting(ReadingEnums.SettingEnum.SelectionColor, new Setting(ReadingEnums.SettingEnum.SelectionColor));
        applySetting(ReadingEnums.SettingEnum.SelectionColor, Color.parseColor("#6679c3fb"), true, true);
        putSetting(ReadingEnums.SettingEnum.LinkHighlightColor, new Setting(ReadingEnums.SettingEnum.LinkHighlightColor));
        applySetting(ReadingEnums.SettingEnum.LinkHighlightColor, Color.parseColor("#66ff0000"), true, true);

        putSetting(ReadingEnums.SettingEnum.SearchHighlightColor, new Setting(ReadingEnums.SettingEnum.SearchHighlightColor));
        applySetting(ReadingEnums.SettingEnum.SearchHighlightColor, Color.parseColor("#3fFF4CC3"), true, true);
        putSetting(ReadingEnums.SettingEnum.SelectionStartHandleHorizontal, new Setting(ReadingEnums.SettingEnum.SelectionStartHandleHorizontal));
        // The four selection handle settings, the two magnifier settings and the orientation hint
        // all start at 0, visible and enabled.
        applySetting(ReadingEnums.SettingEnum.SelectionStartHandleHorizontal, 0, true, true);
        putSetting(ReadingEnums.SettingEnum.SelectionEndHandleHorizontal, new Setting(ReadingEnums.SettingEnum.SelectionEndHandleHorizontal));
        applySetting(ReadingEnums.SettingEnum.SelectionEndHandleHorizontal, 0, true, true);
        putSetting(ReadingEnums.SettingEnum.SelectionStartHandleVertical, new Setting(ReadingEnums.SettingEnum.SelectionStartHandleVertical));
        applySetting(ReadingEnums.SettingEnum.SelectionStartHandleVertical, 0, true, true);
        putSetting(ReadingEnums.SettingEnum.SelectionEndHandleVertical, new Setting(ReadingEnums.SettingEnum.SelectionEndHandleVertical));
        applySetting(ReadingEnums.SettingEnum.SelectionEndHandleVertical, 0, true, true);

        putSetting(ReadingEnums.SettingEnum.SelectionMagnifierHorizontal, new Setting(ReadingEnums.SettingEnum.SelectionMagnifierHorizontal));
        applySetting(ReadingEnums.SettingEnum.SelectionMagnifierHorizontal, 0, true, true);
        putSetting(ReadingEnums.SettingEnum.SelectionMagnifierVertical, new Setting(ReadingEnums.SettingEnum.SelectionMagnifierVertical));
        applySetting(ReadingEnums.SettingEnum.SelectionMagnifierVertical, 0, true, true);

        putSetting(ReadingEnums.SettingEnum.OrientationHint, new Setting(ReadingEnums.SettingEnum.OrientationHint));
        applySetting(ReadingEnums.SettingEnum.OrientationHint, 0, true, true);

        // Comic view
        putSetting(ReadingEnums.SettingEnum.ComicView, new Setting(ReadingEnums.SettingEnum.ComicView));
        // ComicView is the only setting this constructor applies as hidden (isVisible false) while
        // still enabled, with Normal as its starting value.
        applySetting(ReadingEnums.SettingEnum.ComicView, ComicViewEnum.Normal, false, true);
    }

    /**
     * Calls detach on each registered Setting in key order. Entries stay in the map afterwards, so
     * the getters still return the detached objects.
     */
    public void detach()
    {
    	final Set<SettingEnum> keys = settingMap.keySet();
    	for (SettingEnum i : keys)
    	{
            ((Setting) settingMap.get(i)).detach();
    	}
    }

    public Setting getComicViewSetting()
    {
        return findSetting(SettingEnum.ComicView);
    }

    /**
     * Plain Settings instances report UNKNOWN; XMDFSettings overrides this to return XMDF, and
     * SettingsFactory never builds a plain Settings.
     */
    public DocumentType getDocumentType()
    {
        return ReadingEnums.DocumentType.UNKNOWN;
    }

    public Setting getFontScaleArraySetting()
    {
        return findSetting(SettingEnum.FontScaleArray);
    }

    public Setting getFontScaleSetting()
    {
        return findSetting(SettingEnum.FontScale);
    }

    public Setting getHighlightColorSetting()
    {
        return findSetting(SettingEnum.HighlightColor);
    }

    public Setting getLineHeightSetting()
    {
        return findSetting(SettingEnum.LineHeight);
    }

    public Setting getLinkHighlightColorSetting()
    {
        return findSetting(SettingEnum.LinkHighlightColor);
    }

    public Setting getMarginSetting()
    {
        return findSetting(SettingEnum.Margins);
    }

    /**
     * Returns the OrientationHint Setting object, whose value starts at 0, rather than a number.
     */
    public Setting getOrientationHintResourceId()
    {
        return findSetting(SettingEnum.OrientationHint);
    }

    public Setting getPageFlowSetting()
    {
        return findSetting(SettingEnum.PageFlow);
    }

    public Setting getPageMargins()
    {
        return findSetting(SettingEnum.PageMargins);
    }

    public Setting getPageOrientationSetting()
    {
        return findSetting(SettingEnum.PageOrientation);
    }

    public Setting getPageShiftSetting()
    {
        return findSetting(SettingEnum.PageShift);
    }

    public Setting getPageThemeSetting()
    {
        return findSetting(SettingEnum.PageTheme);
    }

    public Setting getPageTransitionDirectionSetting()
    {
        return findSetting(SettingEnum.PageTransitionDirection);
    }

    public Setting getPageTransitionSetting()
    {
        return findSetting(SettingEnum.PageTransition);
    }

    public Setting getPagesVisibleSetting()
    {
        return findSetting(SettingEnum.PagesVisible);
    }

    public Setting getScreenOrientationSetting()
    {
        return findSetting(SettingEnum.ScreenOrientation);
    }

    public Setting getSearchHighlightColorSetting()
    {
        return findSetting(SettingEnum.SearchHighlightColor);
    }

    public Setting getSelectionColorSetting()
    {
        return findSetting(SettingEnum.SelectionColor);
    }

    /**
     * Like the other selection handle getters, this returns the Setting object for its key, which
     * the constructor sets to 0.
     */
    public Setting getSelectionEndHandleHorizontalResourceId()
    {
        return findSetting(SettingEnum.SelectionEndHandleHorizontal);
    }

    public Setting getSelectionEndHandleVerticalResourceId()
    {
        return findSetting(SettingEnum.SelectionEndHandleVertical);
    }

    public Setting getSelectionMagnifierHorizontal()
    {
        return findSetting(SettingEnum.SelectionMagnifierHorizontal);
    }

    public Setting getSelectionMagnifierVertical()
    {
        return findSetting(SettingEnum.SelectionMagnifierVertical);
    }

    public Setting getSelectionStartHandleHorizontalResourceId()
    {
        return findSetting(SettingEnum.SelectionStartHandleHorizontal);
    }

    public Setting getSelectionStartHandleVerticalResourceId()
    {
        return findSetting(SettingEnum.SelectionStartHandleVertical);
    }

    public Setting getTextAlignmentSetting()
    {
        return findSetting(SettingEnum.TextAlignment);
    }
}
