package org.zennevex.base;

/**
 * A native map from strings to byte vectors.
 */
public interface IMapStringByteVector extends INativeObject
{
}
