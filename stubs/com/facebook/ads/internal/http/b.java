// Stand-in for the ad SDK's request runnable (an ad service, not rebuilt): it executes the request
// and hands the reply or the failure to the handler, unless the request was cancelled.
package com.facebook.ads.internal.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class b implements Runnable {
    private final AbstractHttpClient client;
    private final HttpContext context;
    private final HttpUriRequest request;
    private final c handler;

    public b(AbstractHttpClient client, HttpContext context, HttpUriRequest request, c handler) {
        this.client = client;
        this.context = context;
        this.request = request;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            HttpResponse response = client.execute(request, context);
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
            if (!Thread.currentThread().isInterrupted()) {
                handler.a(response.getStatusLine().getStatusCode(), body);
            }
        } catch (Exception e) {
            if (!Thread.currentThread().isInterrupted()) {
                handler.a(e);
            }
        }
    }
}
