/*
 * Turns a jsoup HTML document of an import licence page into a
 * TrSwSiscomexImpResponseLicencaImportacao object. All parsing runs inside the constructor, so the
 * getter only returns a result that is already filled in. doParsing reads each licence field
 * through the web element helper and cleans a few values with the util helper. It then walks the
 * consent fieldsets and builds one TrSwSiscomexImpResponseAnuencia per block, adding them to the
 * licence in document order.
 */
package com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.xml.core;

import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.response.TrSwSiscomexImpResponseAnuencia;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.response.TrSwSiscomexImpResponseLicencaImportacao;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.util.TrSwSiscomexImpUtil;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.util.TrSwSiscomexImpWebElement;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * @class ParserLicencaImportacao - Classe responsável por parsear as informações
 *        de licença de importação e suas anuências no HTML retornado
 * 
 *        As informaçãoes obtidas pode ser acessadas através da classe:
 *        TrSwSiscomexImpResponseLicencaImportacao
 * 
 */
public class ParserLicencaImportacao {
  public static final String EMPTY = "";
  private Document document;
  private TrSwSiscomexImpResponseLicencaImportacao licencaImportacao;
  private TrSwSiscomexImpUtil util;
  private TrSwSiscomexImpWebElement webElement = TrSwSiscomexImpWebElement.getInstance();

  /**
   * Construtor da classe de Parser.
   * 
   * @param document
   */
  public ParserLicencaImportacao(final Document document) {
    this.document = document;
    this.util = TrSwSiscomexImpUtil.getInstance(true);
    this.licencaImportacao = new TrSwSiscomexImpResponseLicencaImportacao();
    // This call comes after util and the result object are assigned, because doParsing reads util
    // and writes into licencaImportacao; calling it earlier would leave both null during parsing.
    this.doParsing();
  }

  /**
   * Realiza o parser do HTML retornado para uma instancia da classe:
   * TrSwSiscomexImpResponseLicencaImportacao
   * 
   */
  private void doParsing() {
    String statusLi = this.webElement.getValueByAttribute(this.document, "html", "dmSituacOpTrat");
    // The raw situation text is turned into a code by getCodeStatusLi, and the same helper is
    // reused for each consent situation below.
    this.licencaImportacao.setStatusLi(this.util.getCodeStatusLi(statusLi));

    String numberLi = this.webElement.getValueByAttribute(this.document, "select", "label[id=numeroLI]");
    // Both separators are stripped, so for example "12/3456789-0" is stored as "1234567890".
    numberLi = numberLi.replaceAll("/", ""); // removendo barra
    numberLi = numberLi.replaceAll("-", ""); // removendo traço
    this.licencaImportacao.setNumberLi(numberLi);

    String dateEmbarque = this.webElement.getValueByAttribute(this.document, "html", "dtRestricaoEmbarque");
    // The raw shipping-restriction text is narrowed by the util helper with a date pattern (one-
    // or two-digit day and month, four-digit year) before it is stored.
    dateEmbarque = this.util.getValueInString(dateEmbarque, "\\d{1,2}/\\d{1,2}/\\d{4}", 10);
    this.licencaImportacao.setDateEmbarque(dateEmbarque);

    // These remaining licence fields are stored exactly as the helper returns them, with no
    // cleanup.
    this.licencaImportacao.setRegisterDate(this.webElement.getValueByAttribute(this.document, "html", "dtRegistro"));
    this.licencaImportacao.setCancelDate(this.webElement.getValueByAttribute(this.document,
        "html", "dtCancelOpTrat"));
    this.licencaImportacao.setCancelCpf(this.webElement.getValueByAttribute(this.document,
        "html", "numeroCPFCancelAnuenc"));
    this.licencaImportacao.setCancelReason(this.webElement.getValueByAttribute(this.document,
        "html", "dmMotivoCancelOpTrat"));
    this.licencaImportacao.setSituationDate(this.webElement.getValueByAttribute(this.document,
        "html", "dtSituacaoOpTrat"));
    this.licencaImportacao.setValidityDate(this.webElement.getValueByAttribute(this.document,
        "html", "dtValidDespacho"));
    this.licencaImportacao.setLinkedDi(this.webElement.getValueByAttribute(this.document,
        "html", "numeroDeclImpVinculada"));
    this.licencaImportacao.setLinkedAddition(this.webElement.getValueByAttribute(this.document,
        "html", "numeroAdiImpVinculada"));
    this.licencaImportacao.setLinkedRectification(this.webElement.getValueByAttribute(this.document,
        "html", "numeroSeqRetiVinculada"));
    this.licencaImportacao.setValidateBoardingDate(this.webElement.getValueByAttribute(this.document,
        "html", "dtValidEmbarque"));

    // ANUENCIAS DA LI
    final Elements consenting = this.webElement.getElementsByAttribute(this.document, "#divLiAnuencia fieldset fieldset");
    for (Element element : consenting) {
      TrSwSiscomexImpResponseAnuencia anuencia = new TrSwSiscomexImpResponseAnuencia();
      // Lookups take the fieldset element rather than the whole document, so each value is read
      // only from within this consent block.
      String consentSituation = this.webElement.getValueByAttribute(element, "html", "nmDiagAnuencia");
      anuencia.setConsentSituation(this.util.getCodeStatusLi(consentSituation));
      anuencia.setOrganCode(this.webElement.getValueByAttribute(element, "html", "siglaOrgao"));
      anuencia.setTreatment(this.webElement.getValueByAttribute(element, "html", "nmTratAdm"));
      anuencia.setConsentDate(this.webElement.getValueByAttribute(element, "html", "dtDiagAnuencia"));
      anuencia.setConsentValidityDate(this.webElement.getValueByAttribute(element,
          "html", "dtValidAnuenciaEmbarque"));

      // The text comes from the second ItemForm label in the eighth top-aligned row, with br tags
      // removed and whitespace trimmed. If the block has fewer rows or labels, get throws, the
      // text stays unset and the consent is still added.
      try {
        anuencia.setConsentText(element.select("tr[valign=top]").get(7).
            select("label[class=ItemForm]").
            get(1).
            html().
            replace("<br />", "").
            trim());
      } catch (Exception e) {
        // texto da anuência ausente: segue sem ele
      }

      this.licencaImportacao.addAnuencia(anuencia);
    }
  }

  /**
   * Retorna uma instancia da classe
   * TrSwSiscomexImpResponseLicencaImportacao contendo as informações da licença de
   * importação.
   * 
   * @return TrSwSiscomexImpResponseLicencaImportacao
   */
  public TrSwSiscomexImpResponseLicencaImportacao getResponseLicencaImportacao() {
    // Returns the same instance built during construction on every call, so changes made through
    // one caller are visible to later callers.
    return this.licencaImportacao;
  }
}
