package org.zennevex.base;

/**
 * A native map from longs to byte vectors.
 */
public interface IMapLongByteVector extends INativeObject
{
}
