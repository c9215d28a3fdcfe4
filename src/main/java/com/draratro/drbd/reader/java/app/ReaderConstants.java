/*
 * Empty class; ReaderConstants$Keys only stores a reference to an instance.
 */
package com.draratro.drbd.reader.java.app;

public class ReaderConstants {
}
