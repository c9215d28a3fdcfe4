/*
 * Maps enum constants to and from the native library's integer codes.
 */
package org.zennevex.base;

/**
 * An enum whose constants carry the numbers the native library uses for them.
 */
public interface INativeEnum
{
	int getValue();
	INativeEnum getEnum(int value);
}
