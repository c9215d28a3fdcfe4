package com.draratro.drbd.reading2.android;

// TextOrientationEnum is declared as a nested enum in ReadingEnums.java.
