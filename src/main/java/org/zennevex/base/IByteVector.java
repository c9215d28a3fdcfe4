package org.zennevex.base;

/**
 * A native vector of bytes.
 */
public interface IByteVector extends INativeObject
{
}
