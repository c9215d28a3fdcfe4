package com.draratro.drbd.reading2.android;

// ContentOrientationEnum is declared as a nested enum in ReadingEnums.java.
