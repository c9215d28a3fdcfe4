/*
 * Two open overloads yield an Inetwork_stream: one from a URL, a method, a header vector and a
 * data string, the other from a URL, two Idicts, a header vector and an Ilistener.
 */
package org.zennevex.core.drm.user;

import org.zennevex.base.INativeObject;
import org.zennevex.core.data.Idict;
import org.zennevex.core.io.Inetwork_stream;
import org.zennevex.core.user.Ilistener;
import org.zennevex.std.Ivector;

public interface Inetwork_stream_provider extends INativeObject {
	Inetwork_stream open(String url,String method,Ivector headers,String data);
	Inetwork_stream open(String url,Idict params,Ivector headers,Idict optional_params,Ilistener listener);
}
