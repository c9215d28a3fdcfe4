/*
 * Adds Logger2 to the bridge; errors still reach LogAdapter.errorWithException.
 */
package com.draratro.drbd.reader.android.logging;

import com.draratro.drbd.java.util.log.Logger2;

public final class ReaderLogSink extends ReaderLogBridge implements Logger2 {
}
