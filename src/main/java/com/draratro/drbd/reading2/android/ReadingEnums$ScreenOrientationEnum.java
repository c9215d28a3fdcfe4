package com.draratro.drbd.reading2.android;

// ScreenOrientationEnum is declared as a nested enum in ReadingEnums.java.
