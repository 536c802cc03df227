/*
 * Searches a list of Enquadramento entries one by one, matching by description or by value
 * ignoring case, and returns a field of the first match.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.util;

import com.dortevan.suitegtm.commons.webnavigation.model.Enquadramento;

import java.util.List;

public class ManipulaEnquadramentosHelper {

  /**
   * Returns null for a null list or when nothing matches. When several entries match, the first
   * one wins.
   */
  public static String getValorEnquadramentoPorDescricao(List<Enquadramento> listaEnquadramentos, String descricao) {
    if (listaEnquadramentos == null) return null;
    
    for (Enquadramento enq : listaEnquadramentos) {
      if (enq.getDescricao().equalsIgnoreCase(descricao))
        return enq.getValor();
    }
    
    return null;
  }
  
  public static String getInRcEnquadramentoPorValor(List<Enquadramento> listaEnquadramentos, String valor) {
    if (listaEnquadramentos == null) return null;
    
    for (Enquadramento enq : listaEnquadramentos) {
      if (enq.getValor().equalsIgnoreCase(valor))
        return enq.getInRc();
    }
    
    return null;
  }
}
