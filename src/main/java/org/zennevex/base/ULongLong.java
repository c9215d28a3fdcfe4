package org.zennevex.base;

/**
 * An unsigned 64-bit number as native calls take it.
 */
public class ULongLong
{
}
