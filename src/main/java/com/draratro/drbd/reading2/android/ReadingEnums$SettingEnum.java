package com.draratro.drbd.reading2.android;

// SettingEnum is declared as a nested enum in ReadingEnums.java.
