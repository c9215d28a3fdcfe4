package com.draratro.drbd.reading2.android;

// PageOrientationEnum is declared as a nested enum in ReadingEnums.java.
