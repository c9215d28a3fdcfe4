package com.draratro.drbd.reading2.android;

// DocumentType is declared as a nested enum in ReadingEnums.java.
