/*
 * Declares a broker that queues operations with metadata, then runs them via execute.
 */
package org.zennevex.core.drm;

import org.zennevex.base.INativeObject;
import org.zennevex.core.data.Idict;

public interface Ibroker extends INativeObject {
    void add(operation op,Idict metadata);
    void execute();
    void release();
}
