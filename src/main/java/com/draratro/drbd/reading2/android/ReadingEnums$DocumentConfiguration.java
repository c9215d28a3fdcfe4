package com.draratro.drbd.reading2.android;

// DocumentConfiguration is declared as a nested enum in ReadingEnums.java.
