package com.draratro.drbd.reading2.android;

// MaskLifeTime is declared as a nested enum in ReadingEnums.java.
