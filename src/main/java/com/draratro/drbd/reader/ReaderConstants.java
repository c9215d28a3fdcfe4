/*
 * A final class that declares no members.
 */
package com.draratro.drbd.reader;

public final class ReaderConstants {

}
