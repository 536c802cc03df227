/*
 * Reports a count mismatch between titles and columns, building the message from both counts.
 */
package com.dortevan.suitegtm.legacy.commons.utils.exception;

import com.dortevan.suitegtm.legacy.exception.TrSwException;

public class TrSwDifferentColumnsException extends TrSwException {

    private static final long serialVersionUID = 1L;

    public TrSwDifferentColumnsException(int qtdeTitulos, int qtdeColunas) {
        // With 3 titles and 4 columns, the message reads "Foram encontradas 3 titulos para 4
        // colunas informadas."
        super("Foram encontradas "+qtdeTitulos+" titulos para " + qtdeColunas + " colunas informadas.");
    }

}
