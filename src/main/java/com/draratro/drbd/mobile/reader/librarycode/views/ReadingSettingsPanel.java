/*
 * Provides the reader's settings panel: a LinearLayout whose children come from inflating a
 * layout, connecting each reading Setting to a spinner, a pair of font buttons or the brightness
 * seek bar and checkbox. The constructor builds the page theme collection and inflates the views,
 * and initialize must then run once to look up the views, register SettingListeners and attach
 * selection listeners. Data moves in two directions: a setting change calls the matching refresh
 * method, which shows or hides the row, enables the control and selects the label for the value; a
 * user selection maps the label back to an enum value and calls setValue with true. The shared
 * suppressListeners flag and the spinner tag keep a selection made by a refresh method from being
 * written back as a user change.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.draratro.drbd.mobile.reader.librarycode.ArrayRes;
import com.draratro.drbd.mobile.reader.librarycode.ColorIds;
import com.draratro.drbd.mobile.reader.librarycode.DrawableIds;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.reader.preferences.ConfigPreferences;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;
import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.ReadingEnums.ComicViewEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.LineHeightEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.MarginsEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.PageFlowEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.PageShiftEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.PageTransitionEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.PagesVisibleEnum;
import com.draratro.drbd.reading2.android.ReadingEnums.TextAlignmentEnum;
import com.draratro.drbd.reading2.android.graphics.Color;
import com.draratro.drbd.reading2.android.model.PageThemeCollection;
import com.draratro.drbd.reading2.android.model.PageThemeModel;
import com.draratro.drbd.reading2.android.settings.Setting;
import com.draratro.drbd.reading2.android.settings.SettingListener;

/**
 * Each setting uses up to three fields: the Setting itself, a row view whose visibility follows
 * Setting.isVisible, and a control whose enabled state follows Setting.isEnabled; the Setting and
 * view fields stay null until initialize runs.
 */
public class ReadingSettingsPanel extends LinearLayout
{
    Setting pageTransitionSetting;
    Setting comicViewSetting;
    Setting marginSetting;
    Setting lineHeightSetting;

    Setting fontScaleSetting;

    Setting fontScaleArraySetting;
    private Spinner pageTransitionSpinner;
    Spinner comicViewSpinner;

    Spinner marginSpinner;
    Spinner lineHeightSpinner;

    SeekBar brightnessSeekBar;
    CheckBox autoBrightnessCheckBox;
    private View pageTransitionRow;
    private View lineHeightRow;
    private View marginRow;
    private View comicViewRow;
    private Spinner pageFlowSpinner;
    private View pageFlowRow;
    Setting pageFlowSetting;
    private Spinner pageShiftSpinner;
    private View pageShiftRow;
    Setting pageShiftSetting;
    Setting textAlignmentSetting;
    private View textAlignmentRow;
    private Spinner textAlignmentSpinner;
    private Spinner pageThemeSpinner;
    private View pageThemeRow;
    Setting pageThemeSetting;
    Setting pagesVisibleSetting;

    Spinner pagesVisibleSpinner;
    private View pagesVisibleRow;
    private View fontScaleRow;
    private View decreaseFontButton;
    private View increaseFontButton;
    /**
     * Holds the Day, Night and Paper themes built in the constructor; the page theme spinner
     * listener resolves the selected label back to a theme through it.
     */
    final PageThemeCollection pageThemeCollection;

    private static final String logTag = ReadingSettingsPanel.class.getSimpleName();

    /**
     * When true, the item-selected listeners may write the user's choice into a Setting;
     * selectSpinnerItem sets it to false only around its own setSelection call and then sets it
     * back to true.
     */
    boolean suppressListeners = true;

    /**
     * Upper end of the window brightness scale: updateBrightness divides by it, and
     * applyBrightnessSetting uses it to clamp a stored value.
     */
    private final int maxBrightness = 255;
    private final int minBrightness = 1;

    /**
     * Set in the constructor and used only by updateBrightness to change the window's screen
     * brightness attribute.
     */
    private Activity activity;

    public ReadingSettingsPanel(Context context)
    {
        this(context, null);
    }

    /**
     * The constructor only builds themes and inflates; no setting is bound until initialize is
     * called.
     */
    public ReadingSettingsPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The context must be an Activity, otherwise this cast throws ClassCastException and the
        // panel cannot be created.
        activity = (Activity) context;

        pageThemeCollection = new PageThemeCollection();

        // The Day theme uses document defaults and leaves link and text colors null, so only its
        // page, binding and peel colors come from the color resources.
        PageThemeModel themeDay = new PageThemeModel(StringIds.theme_day, "Day");
        themeDay.setUseDocumentDefaults(true);
        themeDay.setBackgroundColor(new Color(getResources().getColor(ColorIds.day_theme_background)));
        themeDay.setBindingColor(new Color(getResources().getColor(ColorIds.day_theme_binding)));
        themeDay.setLinkColor(null);
        themeDay.setTextColor(null);
        themeDay.setPaperColor(new Color(getResources().getColor(ColorIds.day_theme_paper)));
        themeDay.setPeelBackgroundColor(new Color(getResources().getColor(ColorIds.day_theme_peel_background)));
        themeDay.setPeelInnerShadowColor(new Color(getResources().getColor(ColorIds.day_theme_peel_inner_shadow)));
        themeDay.setPeelOuterShadowColor(new Color(getResources().getColor(ColorIds.day_theme_peel_outer_shadow)));
        themeDay.setBookmarkCornerLeftResourceId(DrawableIds.day_theme_bookmark_corner_left);
        themeDay.setBookmarkCornerRightResourceId(DrawableIds.day_theme_bookmark_corner_right);
        pageThemeCollection.add(themeDay);
        // Passes the finished Day theme to the static PageThemeModel.day instance through
        // setValues, after it has been added to the collection.
        PageThemeModel.day.setValues(themeDay);

        // The Night and Paper themes turn document defaults off and set every color, link and text
        // included, from their own color resources.
        PageThemeModel themeNight = new PageThemeModel(StringIds.theme_night, "Night");
        themeNight.setUseDocumentDefaults(false);
        themeNight.setBackgroundColor(new Color(getResources().getColor(ColorIds.night_theme_background)));
        themeNight.setBindingColor(new Color(getResources().getColor(ColorIds.night_theme_binding)));
        themeNight.setLinkColor(new Color(getResources().getColor(ColorIds.night_theme_link) ));
        themeNight.setTextColor(new Color(getResources().getColor(ColorIds.night_theme_text) ));
        themeNight.setPaperColor(new Color(getResources().getColor(ColorIds.night_theme_paper)));
        themeNight.setPeelBackgroundColor(new Color(getResources().getColor(ColorIds.night_theme_peel_background)));
        themeNight.setPeelInnerShadowColor(new Color(getResources().getColor(ColorIds.night_theme_peel_inner_shadow)));
        themeNight.setPeelOuterShadowColor(new Color(getResources().getColor(ColorIds.night_theme_peel_outer_shadow)));
        themeNight.setBookmarkCornerLeftResourceId(DrawableIds.night_theme_bookmark_corner_left);
        themeNight.setBookmarkCornerRightResourceId(DrawableIds.night_theme_bookmark_corner_right);
        pageThemeCollection.add(themeNight);

        PageThemeModel themePaper = new PageThemeModel(StringIds.theme_paper,"Paper");
        themePaper.setUseDocumentDefaults(false);
        themePaper.setBackgroundColor(new Color(getResources().getColor(ColorIds.paper_theme_background)));
        themePaper.setBindingColor(new Color(getResources().getColor(ColorIds.paper_theme_binding)));
        themePaper.setLinkColor(new Color(getResources().getColor(ColorIds.paper_theme_link)) );
        themePaper.setTextColor(new Color(getResources().getColor(ColorIds.paper_theme_text) ));
        themePaper.setPaperColor(new Color(getResources().getColor(ColorIds.paper_theme_paper)));
        themePaper.setPeelBackgroundColor(new Color(getResources().getColor(ColorIds.paper_theme_peel_background)));
        themePaper.setPeelInnerShadowColor(new Color(getResources().getColor(ColorIds.paper_theme_peel_inner_shadow)));
        themePaper.setPeelOuterShadowColor(new Color(getResources().getColor(ColorIds.paper_theme_peel_outer_shadow)));
        themePaper.setBookmarkCornerLeftResourceId(DrawableIds.paper_theme_bookmark_corner_left);
        themePaper.setBookmarkCornerRightResourceId(DrawableIds.paper_theme_bookmark_corner_right);
        pageThemeCollection.add(themePaper);


        // Inflation comes last and attaches the layout to this panel; every findViewById in
        // initialize depends on it having run.
        inflate(context, LayoutIds.reading_settings_panel, this);
    }

    /**
     * Shows or hides the page shift row, enables its spinner, and selects the on or off label that
     * matches the current value.
     */
    final void refreshPageShift()
    {
        final boolean visible = pageShiftSetting.isVisible();
        pageShiftRow.setVisibility(visible ? View.VISIBLE:View.GONE);

        final Context context = getContext();
        pageShiftSpinner.setEnabled(pageShiftSetting.isEnabled());
        final Resources res = context.getResources();
        // Off is compared by reference; every other value selects the "on" label.
        if (pageShiftSetting.getValue() == ReadingEnums.PageShiftEnum.Off)
        {
            selectSpinnerItem(pageShiftSpinner,res.getString(StringIds.off));
        }
        else
        {
            selectSpinnerItem(pageShiftSpinner,res.getString(StringIds.on));
        }
    }

    /**
     * Selects the first item whose text equals selectedValue exactly, which is case-sensitive,
     * unlike the listeners' equalsIgnoreCase checks. When nothing matches, or the match is already
     * selected, the spinner, the flag and the tag stay unchanged.
     */
    private void selectSpinnerItem(Spinner spinner, String selectedValue)
    {
        final int numItems = spinner.getCount();
        for (int i = 0; i < numItems; i++)
        {
            final String itemSelect = (String) spinner.getItemAtPosition(i);
            if (selectedValue.equals(itemSelect)) {
                if(spinner.getSelectedItemPosition() != i)
                {
                    // The tag marks the selection as made by code, not by the user
                    suppressListeners = false;
                    spinner.setTag(new Boolean(true));
                    // Passing false selects the item without animation; the flag is lowered around
                    // the call so listeners that check it ignore a callback made during it.
                    spinner.setSelection(i, false);
                    suppressListeners = true;
                }
                break;
            }
        }
    }

    /**
     * Loose and Tight map to their own labels; any other value, Default included, selects the
     * shared default label.
     */
    final void refreshLineHeight()
    {
        final boolean visible = lineHeightSetting.isVisible();
        lineHeightRow.setVisibility(visible ? View.VISIBLE:View.GONE);

        final Context context = getContext();
        lineHeightSpinner.setEnabled(lineHeightSetting.isEnabled());
        final Resources res = context.getResources();
        if (lineHeightSetting.getValue() == ReadingEnums.LineHeightEnum.Loose)
        {
            selectSpinnerItem(lineHeightSpinner,res.getString(StringIds.loose));
        }
        else if (lineHeightSetting.getValue() == ReadingEnums.LineHeightEnum.Tight)
        {
            selectSpinnerItem(lineHeightSpinner,res.getString(StringIds.tight));
        }
        else
        {
            selectSpinnerItem(lineHeightSpinner,res.getString(StringIds.default_setting));
        }
    }

    /**
     * Same pattern as refreshLineHeight: Narrow and Wide get their own labels and any other value
     * selects the default label.
     */
    final void refreshMargins()
    {
        final boolean visible = marginSetting.isVisible();
        marginRow.setVisibility(visible ? View.VISIBLE:View.GONE);

        final Context context = getContext();
        marginSpinner.setEnabled(marginSetting.isEnabled());
        final Resources res = context.getResources();
        if (marginSetting.getValue() == ReadingEnums.MarginsEnum.Narrow)
        {
            selectSpinnerItem(marginSpinner,res.getString(StringIds.narrow));
        }
        else if (marginSetting.getValue() == ReadingEnums.MarginsEnum.Wide)
        {
            selectSpinnerItem(marginSpinner, res.getString(StringIds.wide));
        }
        else
        {
            selectSpinnerItem(marginSpinner,res.getString(StringIds.default_setting));
        }
    }

    /**
     * Normal selects "off" and every other value, such as Zoomed, selects "on"; the comic view
     * listener calls this along with the two refreshes that depend on comic view.
     */
    final void refreshComicView()
    {
        final boolean visible = comicViewSetting.isVisible();
        comicViewRow.setVisibility(visible ? View.VISIBLE:View.GONE);

        final Context context = getContext();
        comicViewSpinner.setEnabled(comicViewSetting.isEnabled());
        final Resources res = context.getResources();
        if (comicViewSetting.getValue() == ReadingEnums.ComicViewEnum.Normal)
        {
            selectSpinnerItem(comicViewSpinner,res.getString(StringIds.off));
        }
        else
        {
            selectSpinnerItem(comicViewSpinner,res.getString(StringIds.on));
        }
    }

    /**
     * The spinner's enabled state depends on two settings, so this also runs when the comic view
     * setting changes.
     */
    final void refreshPagesVisible()
    {
        final Context context = getContext();
        boolean visible = pagesVisibleSetting.isVisible();
        pagesVisibleRow.setVisibility(visible ? View.VISIBLE:View.GONE);

        // For example, with pages visible enabled but comic view Zoomed, the spinner is disabled
        // while its row stays visible.
        pagesVisibleSpinner.setEnabled(pagesVisibleSetting.isEnabled()
                                       && comicViewSetting.getValue() != ReadingEnums.ComicViewEnum.Zoomed);

        final Resources res = context.getResources();
        if (pagesVisibleSetting.getValue() == ReadingEnums.PagesVisibleEnum.One)
        {
            selectSpinnerItem(pagesVisibleSpinner, res.getString(StringIds.one_page));
        }
        else
        {
            selectSpinnerItem(pagesVisibleSpinner, res.getString(StringIds.two_pages));
        }
    }

    /**
     * RightToLeft and LeftToRight select their labels; Auto has no label and only disables the
     * spinner, leaving the last selection on screen.
     */
    final void refreshPageFlow()
    {
        pageFlowRow.setVisibility(pageFlowSetting.isVisible() ? View.VISIBLE:View.GONE);

        final Context context = getContext();
        pageFlowSpinner.setEnabled(pageFlowSetting.isEnabled());
        final Resources res = context.getResources();
        if(pageFlowSetting.getValue() == ReadingEnums.PageFlowEnum.RightToLeft)
        {
            selectSpinnerItem(pageFlowSpinner, res.getString(StringIds.right_to_left));
        }
        else if (pageFlowSetting.getValue() == ReadingEnums.PageFlowEnum.LeftToRight)
        {
            selectSpinnerItem(pageFlowSpinner, res.getString(StringIds.left_to_right));
        }
        else if (pageFlowSetting.getValue() == ReadingEnums.PageFlowEnum.Auto)
        {
            // This runs after the isEnabled call, so Auto keeps the spinner disabled even when the
            // setting is enabled; the page flow listener also checks enabled state, so a selection
            // while disabled is not written.
            pageFlowSpinner.setEnabled(false);
        }
    }

    /**
     * Default, Justify and Left each select their label; any other value leaves the current
     * selection unchanged.
     */
    final void refreshTextAlignment()
    {

        textAlignmentRow.setVisibility(textAlignmentSetting.isVisible() ? View.VISIBLE:View.GONE);

        final Context context = getContext();
        textAlignmentSpinner.setEnabled(textAlignmentSetting.isEnabled());
        final Resources res = context.getResources();
        if(textAlignmentSetting.getValue() == ReadingEnums.TextAlignmentEnum.Default)
        {
            selectSpinnerItem(textAlignmentSpinner, res.getString(StringIds.default_setting));
        }
        else if (textAlignmentSetting.getValue() == ReadingEnums.TextAlignmentEnum.Justify)
        {
            selectSpinnerItem(textAlignmentSpinner, res.getString(StringIds.justify));
        }
        else if (textAlignmentSetting.getValue() == ReadingEnums.TextAlignmentEnum.Left)
        {
            selectSpinnerItem(textAlignmentSpinner, res.getString(StringIds.align_left));
        }
    }

    /**
     * Like refreshPagesVisible, the spinner is disabled while comic view is Zoomed; a value other
     * than the three transitions leaves the selection as it is.
     */
    final void refreshPageTransition()
    {
        final boolean visible = pageTransitionSetting.isVisible();
        pageTransitionRow.setVisibility(visible ? View.VISIBLE:View.GONE);

        final Context context = getContext();
        pageTransitionSpinner.setEnabled(pageTransitionSetting.isEnabled()
                                           && (comicViewSetting.getValue() != ComicViewEnum.Zoomed));

        final Resources res = context.getResources();
        if (pageTransitionSetting.getValue() == ReadingEnums.PageTransitionEnum.Crossfade)
        {
            selectSpinnerItem(pageTransitionSpinner,res.getString(StringIds.crossfade));
        }
        else if (pageTransitionSetting.getValue() == ReadingEnums.PageTransitionEnum.PagePeel)
        {
            selectSpinnerItem(pageTransitionSpinner, res.getString(StringIds.page_peel));
        }
        else if (pageTransitionSetting.getValue() == ReadingEnums.PageTransitionEnum.Slide)
        {
            selectSpinnerItem(pageTransitionSpinner, res.getString(StringIds.slide));
        }
    }

    /**
     * Finds the position of the current font scale in the font size array, enables the decrease
     * and increase buttons for it, and lights the matching one of eight indicator images.
     */
    final void refreshFontScale()
    {
        final boolean visible = fontScaleSetting.isVisible();
        fontScaleRow.setVisibility(visible ? View.VISIBLE:View.GONE);

        // Both buttons start disabled so that a null array or a disabled setting leaves them off;
        // the code below only turns them back on.
        decreaseFontButton.setEnabled(false);
        increaseFontButton.setEnabled(false);

        final int currentFontScale = (Integer)fontScaleSetting.getValue();
        final int[] fontSizes = (int[])fontScaleArraySetting.getValue();

        // With a null array the buttons stay disabled and the indicators keep their previous
        // images.
        if (fontSizes != null)
        {
            // Determine current font size index
            int currentFontSizeIndex = 0;

            // The index is the first size at or above the current scale. For sizes {80, 100, 120,
            // 150} and scale 110 the loop stops at i = 2; if no size reaches the scale, the index
            // stays 0.
            for (int i=0; i<fontSizes.length; i++)
            {
                if (fontSizes[i] >= currentFontScale)
                {
                    currentFontSizeIndex = i;
                    break;
                }
            }

            // Setting button states

            if (fontScaleSetting.isEnabled() == true)
            {
                final int numFontSizes = fontSizes.length;

                // Decrease needs a smaller size before the index, and increase needs one after it:
                // at index 0 of four sizes only increase is enabled, at index 3 only decrease.
                if (currentFontSizeIndex > 0)
                {
                    decreaseFontButton.setEnabled(true);
                }

                if (currentFontSizeIndex < (numFontSizes - 1))
                {
                    increaseFontButton.setEnabled(true);
                }
            }

            // Setting indicator states

            final View rootView = findViewById(ViewIds.font_size_indicators);

            // The indicator group is optional in the layout; without it only the buttons are
            // updated.
            if (rootView != null)
            {
                // There are exactly eight indicator images, 0 to 7; an index of 8 or more leaves
                // all of them inactive.
                final Drawable activeDrawable = getResources().getDrawable(DrawableIds.font_size_indicator_active);
                final Drawable inactiveDrawable = getResources().getDrawable(DrawableIds.font_size_indicator_inactive);

                ((ImageView) rootView.findViewById(ViewIds.font_size_indicator_0))
                        .setImageDrawable((currentFontSizeIndex == 0) ? activeDrawable : inactiveDrawable);
                ((ImageView) rootView.findViewById(ViewIds.font_size_indicator_1))
                        .setImageDrawable((currentFontSizeIndex == 1) ? activeDrawable : inactiveDrawable);
                ((ImageView) rootView.findViewById(ViewIds.font_size_indicator_2))
                        .setImageDrawable((currentFontSizeIndex == 2) ? activeDrawable : inactiveDrawable);
                ((ImageView) rootView.findViewById(ViewIds.font_size_indicator_3))
                        .setImageDrawable((currentFontSizeIndex == 3) ? activeDrawable : inactiveDrawable);
                ((ImageView) rootView.findViewById(ViewIds.font_size_indicator_4))
                        .setImageDrawable((currentFontSizeIndex == 4) ? activeDrawable : inactiveDrawable);
                ((ImageView) rootView.findViewById(ViewIds.font_size_indicator_5))
                        .setImageDrawable((currentFontSizeIndex == 5) ? activeDrawable : inactiveDrawable);
                ((ImageView) rootView.findViewById(ViewIds.font_size_indicator_6))
                        .setImageDrawable((currentFontSizeIndex == 6) ? activeDrawable : inactiveDrawable);
                ((ImageView) rootView.findViewById(ViewIds.font_size_indicator_7))
                        .setImageDrawable((currentFontSizeIndex == 7) ? activeDrawable : inactiveDrawable);
            }
        }
    }

    /**
     * Looks up the theme's label through its id used as a string resource id, and selects that
     * label in the theme spinner.
     */
    final void refreshPageTheme()
    {
        final boolean visible = pageThemeSetting.isVisible();
        pageThemeRow.setVisibility(visible ? View.VISIBLE:View.GONE);
        final Context context = getContext();
        pageThemeSpinner.setEnabled(pageThemeSetting.isEnabled());
        try
        {
            final Resources res = context.getResources();
            // Assumes the setting holds a PageThemeModel; a non-null value of another type would
            // throw ClassCastException, which the catch below does not handle.
            final String theme = res.getString(((PageThemeModel)pageThemeSetting.getValue()).getId());
            selectSpinnerItem(pageThemeSpinner, theme);
        }
        catch (Resources.NotFoundException e)
        {
            // Unknown theme name: leave the selection unchanged
        }
    }

    /**
     * Restores the brightness controls from ConfigPreferences and applies the result to the window
     * through updateBrightness. It reads autoBrightnessCheckBox and brightnessSeekBar, so it can
     * only run after initialize has looked them up.
     */
    public void applyBrightnessSetting()
    {
        String autoBrightness = ConfigPreferences.getInstance().getStringValue("auto_brightness","true");

        // When nothing is stored, auto brightness defaults to "true"; any stored string other than
        // "true" means manual brightness.
        boolean autoBrightnessBool = autoBrightness.equals("true");

        // A stored value is progress plus one, from 1 to 255, so -1 here means no value has been
        // saved.
        int persistedBrightness = ConfigPreferences.getInstance().getIntValue("brightness",-1);

        LogAdapter.debug("TAG","persistedBrightness : " +persistedBrightness);

        autoBrightnessCheckBox.setChecked(autoBrightnessBool);

        brightnessSeekBar.setEnabled(!autoBrightnessBool);


        int brightness = -1;
        // With nothing stored, the seek bar starts from the system's screen brightness setting,
        // which is used as progress without subtracting one.
        if(persistedBrightness <= 0)
        {
            try
            {
                brightness = Settings.System.getInt(getContext().getContentResolver(),Settings.System.SCREEN_BRIGHTNESS);
            }
            catch (Settings.SettingNotFoundException e)
            {
                // With no system value, the seek bar starts at the middle: 254 / 2 = 127.
                brightness = brightnessSeekBar.getMax()/2;
            }
        }
        else
        {
            // Stored values above 255 are clamped to progress 254, the seek bar maximum.
            if(persistedBrightness > maxBrightness)
            {
                brightness = maxBrightness -1;
            }
            else
            {
                // Undoes the plus one applied when saving: a stored 128 becomes progress 127,
                // which updateBrightness turns into 128 / 255, about 0.50.
                brightness = persistedBrightness -1;
            }
        }

        // Only a negative system value can reach this point below zero, since stored values are at
        // least 1 here.
        if(brightness < 0)
        {
            brightness = 0;
        }

        // The seek bar listener is not attached yet during initialize, so this setProgress does
        // not save a value; updateBrightness is called directly to apply it.
        brightnessSeekBar.setProgress(brightness);
        updateBrightness(brightness);
    }

    /**
     * Returns the collection created in the constructor; it is filled before inflation, so it is
     * complete as soon as the panel exists.
     */
    public final PageThemeCollection getPageThemeCollection() {
        return pageThemeCollection;
    }



    /**
     * Set only at the end of initialize, so a call that throws before then can be repeated.
     */
    private boolean initialized = false;

    /**
     * Binds every setting to its views and registers the listeners; only the first call does
     * anything. The order of the steps matters because the refresh methods read fields assigned
     * earlier in this method.
     */
    public void initialize(final com.draratro.drbd.reading2.android.settings.Settings settings, boolean usePageTranistionsWithFade)
    {

        if(initialized == true)
        {
            return;
        }

        // Assigned first because refreshPageTransition and refreshPagesVisible read the comic view
        // value, and both run before the comic view row is set up further down.
        comicViewSetting = settings.getComicViewSetting();

        brightnessSeekBar = (SeekBar)findViewById(ViewIds.brightness_seek_bar);
        // Progress runs from 0 to 254, and the code adds one everywhere, so stored and applied
        // values run from 1 to 255.
        brightnessSeekBar.setMax(254);

        autoBrightnessCheckBox = (CheckBox)findViewById(ViewIds.auto_brightness_check_box);

        // Toggling auto brightness saves the choice, enables the seek bar only in manual mode, and
        // reapplies the current progress so the window changes at once.
        autoBrightnessCheckBox.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                boolean checked = autoBrightnessCheckBox.isChecked();
                    brightnessSeekBar.setEnabled(!checked);
                // Stored as the strings "true" and "false", the form applyBrightnessSetting
                // compares against.
                ConfigPreferences.getInstance().setStringValue("auto_brightness",(checked ? "true" : "false"));
                updateBrightness(brightnessSeekBar.getProgress());
            }
        });

        // Runs after the checkbox is found, since it sets its checked state, and before the seek
        // bar listener exists, so restoring the progress does not save it back.
        applyBrightnessSetting();

        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if(!autoBrightnessCheckBox.isChecked())
                {
                    // In auto mode progress changes are not saved, so the stored manual value is
                    // kept.
                    ConfigPreferences.getInstance().setIntValue("brightness",progress + 1);
                }
                // isInEditMode is true inside a layout editor preview, where the window is not
                // changed.
                if (!seekBar.isInEditMode())
                {
                    updateBrightness(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        this.fontScaleRow = findViewById(ViewIds.font_scale_row);

        this.decreaseFontButton = this.findViewById(ViewIds.decrease_font_button);
        // Moves to the size just below the current scale. With ascending sizes {80, 100, 120, 150}
        // and scale 120 the backward scan stops at 100; at the smallest size nothing changes.
        this.decreaseFontButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int currentFontScale = (Integer)fontScaleSetting.getValue();
                int[] sizes = (int[])fontScaleArraySetting.getValue();

                if (sizes != null)
                {
                    // The scan reads fontScaleSetting, which is assigned below; it only runs on a
                    // click, after initialize has finished.
                    for (int i = sizes.length - 1; i >= 0; --i)
                    {
                        final int value = sizes[i];

                        if (value < currentFontScale)
                        {
                            fontScaleSetting.setValue(value, true);
                            break;
                        }
                    }
                }
            }
        });

        this.increaseFontButton = this.findViewById(ViewIds.increase_font_button);
        // Moves to the size just above the current scale: with ascending {80, 100, 120, 150} and
        // scale 120 the forward scan stops at 150; at the largest size nothing changes.
        this.increaseFontButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int currentFontScale = (Integer)fontScaleSetting.getValue();
                int[] sizes = (int[])fontScaleArraySetting.getValue();

                if (sizes != null)
                {
                    for (int i = 0; i < sizes.length; ++i)
                    {
                        final int value = sizes[i];

                        if (value > currentFontScale)
                        {
                            fontScaleSetting.setValue(value, true);
                            break;
                        }
                    }
                }
            }
        });

        this.fontScaleSetting = settings.getFontScaleSetting();

        // Both the font scale and the font size array refresh the buttons and indicators, since
        // the index depends on both values.
        this.fontScaleSetting.registerListener(new SettingListener()
        {
            @Override
            public void onValueChanged(Setting setting, boolean isUserset)
            {
                refreshFontScale();
            }
        });

        this.fontScaleArraySetting = settings.getFontScaleArraySetting();

        this.fontScaleArraySetting.registerListener(new SettingListener()
        {
            @Override
            public void onValueChanged(Setting setting, boolean isUserset)
            {
                refreshFontScale();
            }
        });

        // Every field refreshFontScale reads has been assigned by this point, so the first call
        // here is allowed.
        refreshFontScale();


        this.pageThemeSetting = settings.getPageThemeSetting();

        // Registered before pageThemeRow and pageThemeSpinner are looked up on the next lines;
        // refreshPageTheme uses both.
        this.pageThemeSetting.registerListener(new SettingListener()
        {
            @Override
            public void onChanged(Setting setting)
            {
                refreshPageTheme();
            }
        });
        this.pageThemeRow = findViewById(ViewIds.page_theme_row);
        this.pageThemeSpinner = (Spinner)this.findViewById(ViewIds.page_theme_spinner);
        // The spinner is refreshed before its listener is attached, so this first selection cannot
        // be written back as a user choice.
        refreshPageTheme();
        this.pageThemeSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id)
            {
                // A null view or a lowered suppressListeners flag means the selection did not come
                // from the user, and it is ignored.
                if (view != null && suppressListeners)
                {
                    final String itemSelected = (String)parent.getItemAtPosition(position);
                    final Resources res = view.getContext().getResources();
                    // The label is turned back into a theme by resource name; a label with no
                    // matching theme gives null and the setting stays unchanged.
                    PageThemeModel theme = pageThemeCollection.getByResourceName(res, itemSelected);
                    if (theme != null)
                        pageThemeSetting.setValue(theme,true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
                // DO NOTHING
            }});

        this.pagesVisibleSetting = settings.getPagesVisibleSetting();
        this.pagesVisibleSetting.registerListener(new SettingListener()
        {
            @Override
            public void onChanged(Setting setting)
            {
                refreshPagesVisible();
            }
        });
        this.pagesVisibleRow = findViewById(ViewIds.pages_visible_row);
        this.pagesVisibleSpinner = (Spinner) this.findViewById(ViewIds.pages_visible_spinner);
        // This listener also checks the tag set by selectSpinnerItem: a callback arriving while
        // the tag is set is ignored once, and the tag is cleared so the next user selection is
        // accepted.
        this.pagesVisibleSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id)
            {
                // For example, after refreshPagesVisible changes the selection, the tag holds
                // Boolean true, so the callback goes to the else branch and only clears the tag.
                if (view != null && suppressListeners && pagesVisibleSpinner.getTag()==null)
                {
                    final String itemSelected = (String)parent.getItemAtPosition(position);
                    final Resources res = view.getContext().getResources();
                    if (res.getString(StringIds.one_page).equalsIgnoreCase(itemSelected))
                        pagesVisibleSetting.setValue(PagesVisibleEnum.One, true);
                    else if (res.getString(StringIds.two_pages).equalsIgnoreCase(itemSelected))
                        pagesVisibleSetting.setValue(PagesVisibleEnum.Two, true);
                    pagesVisibleSpinner.setTag(null);
                }else
                {
                    pagesVisibleSpinner.setTag(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
                // DO NOTHING
            }});
        // Runs after the listener is attached; the tag set by selectSpinnerItem keeps the
        // resulting callback from being stored as a user choice.
        refreshPagesVisible();

        this.pageTransitionRow = findViewById(ViewIds.page_transition_row);
        this.pageTransitionSpinner = (Spinner) findViewById(ViewIds.page_transition_spinner);


        // Replaces the layout's entries with the page_transitions_with_fade array; its labels
        // still have to equal the crossfade, page_peel or slide strings to map to a value.
        if(usePageTranistionsWithFade)
        {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                   getContext(), ArrayRes.page_transitions_with_fade, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            pageTransitionSpinner.setAdapter(adapter);
        }

        this.pageTransitionSetting = settings.getPageTransitionSetting();

        this.pageTransitionSetting.registerListener(new SettingListener()
        {
            @Override
            public void onChanged(Setting setting)
            {
                refreshPageTransition();
            }
        });
        refreshPageTransition();
        this.pageTransitionSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id)
            {
                // Labels are matched without regard to case, and a label that matches none of the
                // three transitions leaves the setting unchanged.
                if (view != null && suppressListeners)
                {
                    final String itemSelected = (String)parent.getItemAtPosition(position);
                    final Resources res = view.getContext().getResources();
                    if (res.getString(StringIds.crossfade).equalsIgnoreCase(itemSelected))
                        pageTransitionSetting.setValue(PageTransitionEnum.Crossfade, true);
                    else if (res.getString(StringIds.page_peel).equalsIgnoreCase(itemSelected))
                        pageTransitionSetting.setValue(PageTransitionEnum.PagePeel, true);
                    else if (res.getString(StringIds.slide).equalsIgnoreCase(itemSelected))
                        pageTransitionSetting.setValue(PageTransitionEnum.Slide, true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
                // DO NOTHING
            }});

        this.textAlignmentSetting = settings.getTextAlignmentSetting();

        this.textAlignmentSetting.registerListener(new SettingListener()
        {
            @Override
            public void onChanged(Setting setting)
            {
                refreshTextAlignment();
            }
        });
        this.textAlignmentRow = this.findViewById(ViewIds.text_alignment_row);
        this.textAlignmentSpinner = (Spinner) this.findViewById(ViewIds.text_alignment_spinner);
        refreshTextAlignment();
        this.textAlignmentSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id)
            {
                // Maps the label back to Default, Left or Justify; other labels are ignored.
                if (view != null && suppressListeners)
                {
                    final String itemSelected = (String)parent.getItemAtPosition(position);
                    final Resources res = view.getContext().getResources();
                    if (res.getString(StringIds.default_setting).equalsIgnoreCase(itemSelected))
                        textAlignmentSetting.setValue(TextAlignmentEnum.Default, true);
                    else if (res.getString(StringIds.align_left).equalsIgnoreCase(itemSelected))
                        textAlignmentSetting.setValue(TextAlignmentEnum.Left, true);
                    else if (res.getString(StringIds.justify).equalsIgnoreCase(itemSelected))
                        textAlignmentSetting.setValue(TextAlignmentEnum.Justify, true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
                // DO NOTHING
            }});


        this.pageFlowSetting  = settings.getPageFlowSetting();
        this.pageFlowSetting.registerListener(new SettingListener()
        {
            @Override
            public void onChanged(Setting setting)
            {
                refreshPageFlow();
            }
        });
        this.pageFlowRow = this.findViewById(ViewIds.page_flow_row);
        this.pageFlowSpinner = (Spinner) this.findViewById(ViewIds.page_flow_spinner);
        refreshPageFlow();
        this.pageFlowSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Besides the usual checks, both the item view and the spinner must be enabled, so
                // a selection made while Auto has disabled the spinner is not written.
                if (view != null && suppressListeners && view.isEnabled() == true && parent!=null && parent.isEnabled()==true)
                {
                    final String itemSelected = (String)parent.getItemAtPosition(position);
                    final Resources res = view.getContext().getResources();
                    if (res.getString(StringIds.left_to_right).equalsIgnoreCase(itemSelected))
                        pageFlowSetting.setValue(PageFlowEnum.LeftToRight, true);
                    else if (res.getString(StringIds.right_to_left).equalsIgnoreCase(itemSelected))
                        pageFlowSetting.setValue(PageFlowEnum.RightToLeft, true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
                // DO NOTHING
            }});

        this.pageShiftSetting = settings.getPageShiftSetting();
        this.pageShiftSetting.registerListener(new SettingListener()
        {
            @Override
            public void onChanged(Setting setting)
            {
                refreshPageShift();
            }
        });
        this.pageShiftRow = this.findViewById(ViewIds.page_shift_row);
        this.pageShiftSpinner = (Spinner) this.findViewById(ViewIds.page_shift_spinner);
        refreshPageShift();
        this.pageShiftSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Off and On are the only values this maps; other labels are ignored.
                if (view != null && suppressListeners)
                {
                    final String itemSelected = (String)parent.getItemAtPosition(position);
                    final Resources res = view.getContext().getResources();
                    if (res.getString(StringIds.off).equalsIgnoreCase(itemSelected))
                        pageShiftSetting.setValue(PageShiftEnum.Off, true);
                    else if (res.getString(StringIds.on).equalsIgnoreCase(itemSelected))
                        pageShiftSetting.setValue(PageShiftEnum.On, true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
                // DO NOTHING
            }});


        comicViewRow = findViewById(ViewIds.comic_view_row);
        comicViewSpinner = (Spinner) findViewById(ViewIds.comic_view_spinner);
        refreshComicView();
        // The comic view listener is attached in a posted Runnable, so it is set when the UI
        // thread reaches that message rather than during initialize, after refreshComicView has
        // already selected the current label.
        comicViewSpinner.post(new Runnable()
        {
            @Override
            public void run()
            {
                comicViewSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
                {

                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent,
                            View view,
                            int position,
                            long id)
                    {
                        // Off maps to Normal and On maps to Zoomed, the reverse of what
                        // refreshComicView shows.
                        if (view != null && suppressListeners)
                        {
                            final String itemSelected = (String)parent.getItemAtPosition(position);
                            final Resources res = view.getContext().getResources();
                            if (res.getString(StringIds.off).equalsIgnoreCase(itemSelected))
                                comicViewSetting.setValue(ComicViewEnum.Normal, true);
                            else if (res.getString(StringIds.on).equalsIgnoreCase(itemSelected))
                                comicViewSetting.setValue(ComicViewEnum.Zoomed, true);
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> arg0)
                    {
                        // DO NOTHING
                    }
                });
            }
        });
        // Visibility changes only refresh this row; a value change also refreshes page transition
        // and pages visible, whose spinners are disabled while comic view is Zoomed.
        comicViewSetting.registerListener(new SettingListener()
        {

            @Override
            public void onVisibilityChanged(Setting setting, boolean value)
            {

                refreshComicView();
            }

            @Override
            public void onChanged(Setting setting)
            {
                refreshComicView();
                refreshPageTransition();
                refreshPagesVisible();
            }});

        this.lineHeightSetting = settings.getLineHeightSetting();
        this.lineHeightRow = this.findViewById(ViewIds.line_height_row);
        this.lineHeightSpinner = (Spinner)this.findViewById(ViewIds.line_height_spinner);
        // The store info can replace the line height labels with the alternate array; any label
        // that is not loose or tight then maps to Default through the listener's last branch.
        if (ReaderAppInfo.getReaderStoreInfo().useAlternateLineHeights() == true)
        {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                    ArrayRes.line_heights_alternate,
                    android.R.layout.simple_spinner_item);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            this.lineHeightSpinner.setAdapter(adapter);
        }
        refreshLineHeight();
        // Attached in a posted Runnable, like the comic view listener, after refreshLineHeight has
        // set the first selection.
        this.lineHeightSpinner.post(new Runnable()
        {

            @Override
            public void run()
            {
                lineHeightSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
                {

                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent,
                            View view,
                            int position,
                            long id)
                    {
                        if (view != null && suppressListeners)
                        {
                            final String itemSelected = (String)parent.getItemAtPosition(position);
                            final Resources res = view.getContext().getResources();
                            // Unlike most spinners here, an unrecognised label does not leave the
                            // setting as it is but sets Default.
                            if (res.getString(StringIds.loose).equalsIgnoreCase(itemSelected))
                                lineHeightSetting.setValue(LineHeightEnum.Loose, true);
                            else if (res.getString(StringIds.tight).equalsIgnoreCase(itemSelected))
                                lineHeightSetting.setValue(LineHeightEnum.Tight, true);
                            else
                                lineHeightSetting.setValue(LineHeightEnum.Default, true);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0)
                    {
                        // DO NOTHING
                    }
                });
            }
        });
        lineHeightSetting.registerListener(new SettingListener()
        {

            @Override
            public void onVisibilityChanged(Setting setting, boolean value)
            {

                refreshLineHeight();
            }

            @Override
            public void onChanged(Setting setting)
            {
                refreshLineHeight();
            }});

        this.marginSetting = settings.getMarginSetting();
        this.marginRow = this.findViewById(ViewIds.margin_row);
        this.marginSpinner = (Spinner)this.findViewById(ViewIds.margin_spinner);
        refreshMargins();
        // Margins follow the line height pattern: refresh first, then attach the listener in a
        // posted Runnable, then register the setting listener.
        this.marginSpinner.post(new Runnable()
        {

            @Override
            public void run()
            {
                marginSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
                {

                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent,
                            View view,
                            int position,
                            long id)
                    {
                        if (view != null && suppressListeners)
                        {
                            final String itemSelected = (String)parent.getItemAtPosition(position);
                            final Resources res = view.getContext().getResources();
                            // Narrow and Wide map to their values and any other label, including
                            // the default label, sets Default.
                            if (res.getString(StringIds.narrow).equalsIgnoreCase(itemSelected))
                                marginSetting.setValue(MarginsEnum.Narrow, true);
                            else if (res.getString(StringIds.wide).equalsIgnoreCase(itemSelected))
                                marginSetting.setValue(MarginsEnum.Wide, true);
                            else
                                marginSetting.setValue(MarginsEnum.Default, true);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0)
                    {
                        // DO NOTHING
                    }
                });
            }
        });
        marginSetting.registerListener(new SettingListener()
        {

            @Override
            public void onVisibilityChanged(Setting setting, boolean value)
            {

                refreshMargins();
            }

            @Override
            public void onChanged(Setting setting)
            {
                refreshMargins();
            }});

        // Only reached when every step above completed, after which later calls return at once.
        initialized = true;
    }

    /**
     * Returning true consumes every touch that reaches the panel's own handler, so it is not
     * passed on to the views underneath.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return true;
    }

    /**
     * Sets the window's screenBrightness from a seek bar progress of 0 to 254, or gives control
     * back to the system when auto brightness is checked; needs initialize to have found the
     * checkbox.
     */
    public void updateBrightness(int progress)
    {
        if(activity != null)
        {
            LogAdapter.debug(logTag,"progress : "+progress);

            WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();

            if(!autoBrightnessCheckBox.isChecked())
            {
                // Adding one keeps the value above zero: progress 0 gives 1 / 255, about 0.004,
                // and progress 254 gives 255 / 255 = 1.0.
                layoutParams.screenBrightness = (progress+1)/(float)maxBrightness;
            }
            else
            {
                // A negative screenBrightness, -1 here, removes the window's override, so the
                // system brightness applies.
                layoutParams.screenBrightness = -1f;
            }


            LogAdapter.debug(logTag,"brightness : "+layoutParams.screenBrightness);
            // The attributes object is changed in place, but the new brightness only applies once
            // it is passed back with setAttributes.
            activity.getWindow().setAttributes(layoutParams);
        }

    }
}
