/*
 * Implements every ISettingListener callback as an empty method, so a subclass can override only
 * the events it cares about.
 */
package com.draratro.drbd.reading2.android.settings;

public class SettingListener implements ISettingListener {
    @Override
    public void onChanged(Setting setting) {
    }

    @Override
    public void onEnabledChanged(Setting setting, boolean enabled) {
    }

    @Override
    public void onValueChanged(Setting setting, boolean isAutoSetting) {
    }

    @Override
    public void onVisibilityChanged(Setting setting, boolean visible) {
    }
}
