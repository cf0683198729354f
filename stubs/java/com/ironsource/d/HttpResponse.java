// Stand-in for IronSource's com.ironsource.d.HttpResponse: the status and body of an HTTP response.
package com.ironsource.d;

public class HttpResponse {
    public int responseCode;
    public String body;
}
