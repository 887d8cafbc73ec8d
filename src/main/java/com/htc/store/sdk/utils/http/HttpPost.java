/*
 * A POST whose body is the text last given to setBody, empty by default.
 */
package com.htc.store.sdk.utils.http;

/**
 * A POST with a text body.
 */
public class HttpPost extends Http {

    private String mBody = "";

    public HttpPost(String url) {
        super(url, "POST");
    }

    /**
     * Overridden to return HttpPost, so setHeader can be chained with setBody.
     */
    @Override
    public HttpPost setHeader(String name, String value) {
        super.setHeader(name, value);
        return this;
    }

    public HttpPost setBody(String body) {
        mBody = body;
        return this;
    }

    @Override
    protected String getBody() {
        // Unless null was set, this is non-null, so execute always writes a body, even an empty
        // one.
        return mBody;
    }
}
