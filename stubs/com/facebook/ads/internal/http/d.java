// Stand-in for the ad SDK's request parameters (an ad service, not rebuilt): form fields sent as
// the body of a POST.
package com.facebook.ads.internal.http;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class d {
    private final Map<String, String> fields;

    public d(Map<String, String> fields) {
        this.fields = fields;
    }

    public HttpEntity a() {
        List<NameValuePair> pairs = new ArrayList<>();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            pairs.add(new BasicNameValuePair(field.getKey(), field.getValue()));
        }
        try {
            return new UrlEncodedFormEntity(pairs, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
