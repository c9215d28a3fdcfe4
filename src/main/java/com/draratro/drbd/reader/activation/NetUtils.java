/*
 * Declares a final class with no members.
 */
package com.draratro.drbd.reader.activation;

public final class NetUtils
{
}
