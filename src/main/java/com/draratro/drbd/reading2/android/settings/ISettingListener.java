/*
 * Callbacks a Setting fires; each mutator calls its specific callback first and onChanged after
 * it.
 */
package com.draratro.drbd.reading2.android.settings;

public interface ISettingListener {
    public void onChanged(Setting setting);

    public void onEnabledChanged(Setting setting, boolean enabled);

    public void onValueChanged(Setting setting, boolean isAutoSetting);

    public void onVisibilityChanged(Setting setting, boolean visible);
}
