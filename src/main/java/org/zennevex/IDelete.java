/*
 * Empty interface extending INativeObject, implemented by Delete.
 */
package org.zennevex;

import org.zennevex.base.INativeObject;

public interface IDelete extends INativeObject {
}
