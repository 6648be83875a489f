/*
 * Routes each Volley request either to the request itself or to a wrapped base network; requests
 * implementing the nested ManualRequest interface build their own response, all others go straight
 * to the base network.
 */
package com.android.volley.toolbox;

import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;

/**
 * A Volley Network that delegates actual request processing when the request instanceof ManualRequest
 */
public class ManualProxyNetwork implements Network {
    private final Network mBaseNetwork;

    public ManualProxyNetwork(Network baseNetwork){
        mBaseNetwork = baseNetwork;
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        if(request instanceof ManualRequest){
            // The request receives the wrapped network and decides how to use it.
            return ((ManualRequest)request).performRequest(mBaseNetwork);
        }
        return mBaseNetwork.performRequest(request);
    }

    public interface ManualRequest{
        /**
         * Receives the base network rather than this proxy, so calling it does not re-enter this
         * check.
         */
        NetworkResponse performRequest(Network mBaseNetwork)  throws VolleyError;
    }

}
