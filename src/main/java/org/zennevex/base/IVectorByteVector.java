package org.zennevex.base;

/**
 * A native vector of byte vectors.
 */
public interface IVectorByteVector extends INativeObject
{
}
