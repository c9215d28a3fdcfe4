package com.draratro.drbd.reading2.android;

// ContentSpreadEnum is declared as a nested enum in ReadingEnums.java.
