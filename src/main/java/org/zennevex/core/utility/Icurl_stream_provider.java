/*
 * Joins INativeObject and Inetwork_stream_provider without adding members; curl_stream_provider
 * implements it, including both open overloads.
 */
package org.zennevex.core.utility;

import org.zennevex.base.INativeObject;
import org.zennevex.core.drm.user.Inetwork_stream_provider;

public interface Icurl_stream_provider extends INativeObject, Inetwork_stream_provider
{
    
}
