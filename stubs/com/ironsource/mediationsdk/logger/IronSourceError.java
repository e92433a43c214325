// Stand-in for IronSource's IronSourceError (see IronSource).
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
    public IronSourceError(int code, String message) {
    }
}
