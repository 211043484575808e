/*
 * Sends POST requests on background threads through one Apache HttpClient set up with pooled
 * connections, 10-second timeouts, a user agent built at construction and an https scheme chosen
 * by g.a(). Each request is wrapped in a b object, submitted to a static cached pool shared by
 * every instance, and its Future is remembered weakly under the context given to the constructor,
 * so a(boolean) can cancel what was started for that context. A request interceptor offers gzip
 * and adds each clientHeaderMap entry. A response interceptor swaps gzip-encoded entities for
 * InflatingEntity, so readers get decompressed bytes.
 */
package com.facebook.ads.internal.http;

import android.content.Context;

import com.facebook.ads.internal.util.g;
import com.facebook.ads.internal.util.h;
import com.facebook.ads.internal.util.p;
import com.facebook.ads.internal.util.q;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

public class a {
   /**
    * One client and its thread-safe connection manager serve every request from this instance, so
    * connections are pooled across calls.
    */
   private final DefaultHttpClient httpClient;
   private Context context;
   /**
    * Keys are held weakly by the WeakHashMap, and each list holds weak references, so a finished
    * Future can be collected without being removed from the list.
    */
   private final Map<Context, List<WeakReference<Future<?>>>> requestMap;
   private final Map<String, String> clientHeaderMap;
   private static final p threadFactory = new p();
   /**
    * Static, so all instances share one cached pool, which creates threads on demand through
    * threadFactory and reuses idle ones.
    */
   private static final ThreadPoolExecutor threadPool = (ThreadPoolExecutor)Executors.newCachedThreadPool(threadFactory);

   public a(Context context, com.facebook.ads.internal.e adQualityConfig) {
      this.context = context;
      BasicHttpParams params = new BasicHttpParams();
      params.setParameter("http.protocol.cookie-policy", "compatibility");
      ConnManagerParams.setTimeout(params, 10000L);
      // Both limits are 100, so requests to a single host may use the whole pool.
      ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(100));
      ConnManagerParams.setMaxTotalConnections(params, 100);
      HttpConnectionParams.setSoTimeout(params, 10000);
      HttpConnectionParams.setConnectionTimeout(params, 10000);
      HttpConnectionParams.setTcpNoDelay(params, true);
      HttpConnectionParams.setSocketBufferSize(params, 8192);
      // The default locale is read once here, so a later locale change does not reach this
      // client's user agent.
      HttpProtocolParams.setUserAgent(params, h.a(context, adQualityConfig) + " FacebookADsSDK/4.1 (AB/" + com.facebook.ads.internal.dto.e.d + ";AV/" + com.facebook.ads.internal.dto.e.f + ";BV/" + com.facebook.ads.internal.dto.e.g + ";LC/" + Locale.getDefault().toString() + ")");
      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
      SchemeRegistry schemeRegistry = new SchemeRegistry();
      schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      // Only the branch through registerHttpsScheme also sets UTF-8 as the content charset.
      if(g.a()) {
         this.registerHttpsScheme(params, schemeRegistry);
      } else {
         schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
      }

      ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
      this.httpClient = new DefaultHttpClient(manager, params);
      this.httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
         public void process(HttpRequest request, HttpContext context) {
            // A caller's own Accept-Encoding is kept; gzip is offered only when none is set.
            if(!request.containsHeader("Accept-Encoding")) {
               request.addHeader("Accept-Encoding", "gzip");
            }

            Iterator iterator = a.this.clientHeaderMap.keySet().iterator();

            while(iterator.hasNext()) {
               String header = (String)iterator.next();
               // addHeader appends, so a header already on the request is sent twice rather than
               // replaced.
               request.addHeader(header, a.this.clientHeaderMap.get(header));
            }

         }
      });
      this.httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
         public void process(HttpResponse response, HttpContext context) {
            HttpEntity entity = response.getEntity();
            if(entity != null) {
               Header contentEncoding = entity.getContentEncoding();
               if(contentEncoding != null) {
                  HeaderElement[] elements = contentEncoding.getElements();
                  int count = elements.length;

                  for(int index = 0; index < count; ++index) {
                     HeaderElement codec = elements[index];
                     // The return after the first gzip element means an entity is wrapped at most
                     // once; other encodings pass through unchanged.
                     if(codec.getName().equalsIgnoreCase("gzip")) {
                        response.setEntity(new InflatingEntity(response.getEntity()));
                        return;
                     }
                  }
               }
            }

         }
      });
      // The interceptors read clientHeaderMap only when a request runs, so creating it after they
      // are registered still works.
      this.requestMap = new WeakHashMap();
      this.clientHeaderMap = new HashMap();
   }

   private HttpEntity paramsToEntity(d requestParams) {
      // A null params object yields a null entity, which addEntityToRequestBase skips, so the POST
      // goes out with no body.
      return requestParams != null?requestParams.a():null;
   }

   private HttpEntityEnclosingRequestBase addEntityToRequestBase(HttpEntityEnclosingRequestBase request, HttpEntity entity) {
      if(entity != null) {
         request.setEntity(entity);
      }

      return request;
   }

   private void registerHttpsScheme(BasicHttpParams params, SchemeRegistry registry) {
      try {
         KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
         // Loading with null stream and password creates an empty key store for q.
         keyStore.load(null, null);
         q factory = new q(keyStore);
         factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
         HttpProtocolParams.setContentCharset(params, "UTF-8");
         registry.register(new Scheme("https", factory, 443));
      } catch (Exception ignored) {
      }

   }

   public void a(String uri, d requestParams, c asyncHandler) {
      this.a(uri, this.paramsToEntity(requestParams), null, asyncHandler);
   }

   public void a(String uri, HttpEntity entity, String contentType, c asyncHandler) {
      this.a(this.httpClient, this.addEntityToRequestBase(new HttpPost(uri), entity), contentType, asyncHandler);
   }

   /**
    * Returns once the task is queued; client, the synchronized context, the request and
    * asyncHandler are all handed to b.
    */
   protected void a(DefaultHttpClient client, HttpUriRequest uriRequest, String contentType, c asyncHandler) {
      if(contentType != null) {
         uriRequest.addHeader("Content-Type", contentType);
      }

      BasicHttpContext httpContext = new BasicHttpContext();
      // The per-request context is wrapped in SyncBasicHttpContext because its attributes are
      // touched from a pool thread, not the caller's.
      SyncBasicHttpContext synchronizedHttpContext = new SyncBasicHttpContext(httpContext);
      b requestRunnable = new b(client, synchronizedHttpContext, uriRequest, asyncHandler);
      Future task = threadPool.submit(requestRunnable);
      // The list for this.context is created on first use; every later request from this instance
      // appends to it.
      List requests = this.requestMap.get(this.context);
      if(requests == null) {
         requests = new LinkedList();
         this.requestMap.put(this.context, requests);
      }

      requests.add(new WeakReference(task));
   }

   /**
    * Cancels each Future still reachable under this.context, skipping cleared references, then
    * drops the whole list so a repeat call with no new requests does nothing. Cancelling an
    * already finished Future has no effect.
    */
   public void a(boolean mayInterruptIfRunning) {
      List requestList = this.requestMap.get(this.context);
      if(requestList != null) {
         Iterator iterator = requestList.iterator();

         while(iterator.hasNext()) {
            WeakReference requestRef = (WeakReference)iterator.next();
            Future request = (Future)requestRef.get();
            if(request != null) {
               request.cancel(mayInterruptIfRunning);
            }
         }
      }

      this.requestMap.remove(this.context);
   }

   // Unpacks gzip-encoded response bodies; the decoded length is unknown
   private static class InflatingEntity extends HttpEntityWrapper {
      public InflatingEntity(HttpEntity entity) {
         super(entity);
      }

      /**
       * Each call opens a new GZIPInputStream over the wrapped entity's stream.
       */
      public InputStream getContent() throws IOException {
         return new GZIPInputStream(this.wrappedEntity.getContent());
      }

      public long getContentLength() {
         // The wrapped entity's length counts compressed bytes, so reporting it would understate
         // the body.
         return -1L;
      }
   }
}
