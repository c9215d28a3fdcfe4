package com.draratro.drbd.reading2.android;

// PageFlowEnum is declared as a nested enum in ReadingEnums.java.
