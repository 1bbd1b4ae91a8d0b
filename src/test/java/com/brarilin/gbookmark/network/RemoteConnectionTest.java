/*
 * Checks how RemoteConnection sorts HTTP responses into outcomes, and how Signature pulls the
 * signature text out of an RSS string. The failure helper reaches the private checkResponse method
 * through reflection. It turns each outcome into the class of the exception thrown, or null when
 * the call returns normally. The status helper builds bare responses with only a status code set.
 */
package com.brarilin.gbookmark.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.brarilin.gbookmark.network.http.Response;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteConnectionTest {

    /**
     * setAccessible is needed because checkResponse is private. Method.invoke wraps whatever the
     * method throws in InvocationTargetException, so the cause's class is what the assertions
     * compare.
     */
    private static Class<?> failure(Response<?> response, boolean failOnRedirect) throws Exception {
        Method check = RemoteConnection.class.getDeclaredMethod("checkResponse", Response.class, boolean.class);
        check.setAccessible(true);
        try {
            check.invoke(new RemoteConnection(), response, failOnRedirect);
            return null;
        } catch (InvocationTargetException e) {
            return e.getCause().getClass();
        }
    }

    private static Response<String> status(int code) {
        return new Response.Builder<String>().setStatusCode(code).build();
    }

    @Test
    public void checkResponseSortsFailures() throws Exception {
        // A response with a 302 as its redirect-from is accepted when failOnRedirect is false and
        // becomes an AuthException when it is true. assertEquals compares exact classes, so a bare
        // 302 must give a plain RuntimeException, not a subclass.
        Response<String> redirected = new Response.Builder<String>().setRedirectFrom(status(302)).build();
        assertNull(failure(status(200), true));
        assertNull(failure(redirected, false));
        assertEquals(AuthException.class, failure(redirected, true));
        assertEquals(AuthException.class, failure(status(403), false));
        assertEquals(IOException.class, failure(status(503), false));
        assertEquals(RuntimeException.class, failure(status(302), false));
    }

    @Test
    public void signatureIsTakenFromRss() {
        // Whitespace inside the first signature element is removed, so " ab c\n" gives "abc", and
        // the second element is ignored. parseOr yields a null value for an unclosed element,
        // while parse throws when no signature element exists.
        assertEquals("abc", Signature.parse("<rss><smh:signature> ab c\n</smh:signature><smh:signature>x</smh:signature></rss>").value);
        assertNull(Signature.parseOr("<rss><smh:signature>abc</rss>").value);
        try {
            Signature.parse("<rss></rss>");
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
