// Stand-in for the Cast framework's SessionProvider: a kind of session besides Cast (the stand-in knows none).
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
