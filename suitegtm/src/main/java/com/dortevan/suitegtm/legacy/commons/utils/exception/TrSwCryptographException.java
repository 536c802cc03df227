/*
 * Wraps any caught Exception in a TrSwException subtype by passing it unchanged to the parent
 * constructor.
 */
package com.dortevan.suitegtm.legacy.commons.utils.exception;

import com.dortevan.suitegtm.legacy.exception.TrSwException;

public class TrSwCryptographException extends TrSwException {

    private static final long serialVersionUID = 1L;

    public TrSwCryptographException(final Exception exception) {
        super(exception);
    }

}
