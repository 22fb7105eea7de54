/*
 * A Runnable that hands one ProxyRequest and its RequestHandle to StreamProxy.performRequest. The
 * request then runs on whichever thread executes this task.
 */
package app.service;

import app.webbridge.ProxyRequest;
import app.webbridge.RequestHandle;
import app.webbridge.StreamProxy;

import org.json.JSONException;

/** Runs one http.request on the proxy's worker pool. */
public final class DispatchTask implements Runnable {
    public final StreamProxy proxy;
    public final ProxyRequest request;
    public final RequestHandle handle;
    public final int kind;

    public DispatchTask(StreamProxy proxy, ProxyRequest request, RequestHandle handle, int kind) {
        this.proxy = proxy;
        this.request = request;
        this.handle = handle;
        this.kind = kind;
    }

    @Override
    public final void run() {
        try {
            proxy.performRequest(request, handle);
        } catch (JSONException e) {
            // run cannot throw a checked exception, so a JSONException is rethrown unchecked and
            // ends this run.
            throw new RuntimeException(e);
        }
    }
}
