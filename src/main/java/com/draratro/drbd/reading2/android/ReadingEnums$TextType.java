package com.draratro.drbd.reading2.android;

// TextType is declared as a nested enum in ReadingEnums.java.
