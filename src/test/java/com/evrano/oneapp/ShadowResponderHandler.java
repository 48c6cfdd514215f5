/*
 * Robolectric shadow for loopj's inner ResponderHandler that replaces its one-argument
 * constructor. It keeps a strong reference to the response handler in the shadow, then runs the
 * real constructor so the handler otherwise behaves as usual.
 */
package com.evrano.oneapp;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * loopj 1.4.4's handler holds its response handler only weakly, so a garbage collection between
 * a reply's arrival and the main looper's turn drops the reply. Tests hold it while the handler
 * lives, so that their outcome does not hang on when the collector runs.
 */
@Implements(className = "com.loopj.android.http.AsyncHttpResponseHandler$ResponderHandler", isInAndroidSdk = false)
public class ShadowResponderHandler {

    @RealObject
    private Object real;

    /**
     * Never read. It only has to live as long as the shadow does, which keeps the response handler
     * reachable.
     */
    private AsyncHttpResponseHandler responder;

    @Implementation
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void __constructor__(AsyncHttpResponseHandler responder) {
        this.responder = responder;
        // Runs the real constructor on the real object, so its own fields are still set up;
        // without this call the handler would have no responder at all.
        Shadow.invokeConstructor((Class) real.getClass(), real,
                ClassParameter.from(AsyncHttpResponseHandler.class, responder));
    }
}
