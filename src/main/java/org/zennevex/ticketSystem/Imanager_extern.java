/*
 * Declares no members beyond INativeObject; manager_extern implements this type.
 */
package org.zennevex.ticketSystem;

import org.zennevex.base.INativeObject;

public interface Imanager_extern extends INativeObject
{
}
