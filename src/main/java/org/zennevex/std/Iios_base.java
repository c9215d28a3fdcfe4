/*
 * Empty marker interface; ios_base implements it alongside NativeObject.
 */
package org.zennevex.std;

import org.zennevex.base.INativeObject;

public interface Iios_base extends INativeObject {
}
