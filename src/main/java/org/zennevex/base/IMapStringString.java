package org.zennevex.base;

/**
 * A native map from strings to strings.
 */
public interface IMapStringString extends INativeObject
{
}
