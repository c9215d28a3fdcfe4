/*
 * Joins INativeObject with Inetwork_stream and adds nothing; curl_stream is the class that
 * implements it.
 */
package org.zennevex.core.utility;

import org.zennevex.base.INativeObject;
import org.zennevex.core.io.Inetwork_stream;

public interface Icurl_stream extends INativeObject, Inetwork_stream
{
    
}
