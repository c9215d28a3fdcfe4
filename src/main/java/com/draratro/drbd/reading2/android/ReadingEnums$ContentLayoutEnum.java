package com.draratro.drbd.reading2.android;

// ContentLayoutEnum is declared as a nested enum in ReadingEnums.java.
