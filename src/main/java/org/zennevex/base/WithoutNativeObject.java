package org.zennevex.base;

/**
 * Marks a wrapper made without a native object; it gets one later through setInstancePointer.
 */
public class WithoutNativeObject
{
}
