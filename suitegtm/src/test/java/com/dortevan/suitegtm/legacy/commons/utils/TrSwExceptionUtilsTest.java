/*
 * Builds a three-level chain, a message-less Exception over an IOException over a
 * ConnectException, and checks how TrSwExceptionUtils searches that chain and turns it into text.
 */
package com.dortevan.suitegtm.legacy.commons.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ConnectException;

import org.junit.jupiter.api.Test;

class TrSwExceptionUtilsTest {

    @Test
    void findsCausesAndDescribesThem() {
        ConnectException root = new ConnectException("Connection refused");
        IOException middle = new IOException("falha de rede", root);
        Exception top = new Exception(null, middle);

        assertSame(root, TrSwExceptionUtils.getCauseSpecificThrowable(top, ConnectException.class));
        // The search starts at the given throwable itself, so asking for Exception returns top
        // rather than a deeper cause; a type absent from the chain gives null.
        assertSame(top, TrSwExceptionUtils.getCauseSpecificThrowable(top, Exception.class));
        assertNull(TrSwExceptionUtils.getCauseSpecificThrowable(top, IllegalStateException.class));
        assertSame(root, TrSwExceptionUtils.getInnermostThrowable(top));

        String trace = TrSwExceptionUtils.getStackTrace(top);
        assertTrue(trace.contains("Caused by: java.net.ConnectException: Connection refused"), trace);

        // Causes are numbered from 1 beneath top, whose own null message is not listed; in the
        // expected text the parts are separated by two spaces.
        assertEquals(" Causa[1]: falha de rede  Causa[2]: Connection refused", TrSwExceptionUtils.getCauseGroupOfMessage(top, 0));
        assertEquals("falha de rede", TrSwExceptionUtils.getSimpleDescription(middle));
        // With no message, the description falls back to a fixed text plus the cause list; with
        // neither message nor cause it is the class name, and null gives null.
        assertEquals("Exceção sem descrição. Causas raiz [ Causa[1]: falha de rede  Causa[2]: Connection refused]",
                TrSwExceptionUtils.getSimpleDescription(top));
        assertEquals("java.lang.IllegalStateException", TrSwExceptionUtils.getSimpleDescription(new IllegalStateException()));
        assertNull(TrSwExceptionUtils.getSimpleDescription(null));
    }
}
