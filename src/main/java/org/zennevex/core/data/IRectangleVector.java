/*
 * Contract for a native sequence of rectangles with std::vector-style names. It covers element
 * access through at, front and back, changes at the end through push_back and pop_back, storage
 * control through reserve and capacity, and count queries through size, empty and max_size.
 */
package org.zennevex.core.data;

import org.zennevex.base.INativeObject;
import org.zennevex.std.Ivector;

public interface IRectangleVector extends INativeObject, Ivector
{

    public void assign(int count, org.zennevex.core.data.Irectangle value);

    public org.zennevex.core.data.Irectangle at(int index);

    public org.zennevex.core.data.Irectangle back();

    public int capacity();

    public void clear();

    public boolean empty();

    public org.zennevex.core.data.Irectangle front();

    public int max_size();

    public void pop_back();

    public void push_back(org.zennevex.core.data.Irectangle value);

    public void reserve(int count);

    public int size();
}
