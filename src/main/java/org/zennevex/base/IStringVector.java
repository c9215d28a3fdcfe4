/*
 * A native string vector that grows by appending Java strings.
 */
package org.zennevex.base;

/**
 * A native vector of strings.
 */
public interface IStringVector extends INativeObject
{
	void push_back(String value);
}
