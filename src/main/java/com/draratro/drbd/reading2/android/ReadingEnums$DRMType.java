package com.draratro.drbd.reading2.android;

// DRMType is declared as a nested enum in ReadingEnums.java.
