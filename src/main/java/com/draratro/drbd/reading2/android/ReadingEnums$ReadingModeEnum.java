package com.draratro.drbd.reading2.android;

// ReadingModeEnum is declared as a nested enum in ReadingEnums.java.
