// Stand-in for IronSource's com.ironsource.d.c_2: the status and body of an HTTP response.
package com.ironsource.d;

public class c_2 {
    public int a;
    public String b;
}
