/*
 * Holds one record whose fields are matched to JSON keys through Gson's @SerializedName, so Gson
 * can fill an instance from JSON and write it back out. Every scalar value is kept as a String.
 * Each String getter turns a missing value into an empty string and stores it in the field, so
 * reading a value changes the object. The three list fields come back exactly as set, null
 * included. No method checks, trims or parses a value; text arrives and leaves as the JSON carried
 * it.
 */
package com.dortevan.suitegtm.xmlconversion.li;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Only the implicit no-argument constructor exists, and Gson uses it, so the = null initializers
 * run and any key absent from the JSON leaves its field null until a getter or setter touches it.
 * The class does not override equals, hashCode or toString, so two instances holding identical
 * values compare unequal and print in the default Object form.
 */
public class ImportLicense {

    /**
     * Each annotation value is the exact JSON key Gson matches, case included, both when reading
     * and when writing. Renaming the Java field alone has no effect on the JSON. Changing the
     * annotation string stops existing JSON from filling the field and changes the key written
     * out.
     */
    @SerializedName("CdOrigemLI")
    private String cdOrigemLI = null;

    @SerializedName("InSalvoDiag")
    private String inSalvoDiag = null;

    @SerializedName("InSelecaoDiag")
    private String inSelecaoDiag = null;

    @SerializedName("NrIdentUsuario")
    private String nrIdentUsuario = null;

    @SerializedName("CdTipoImportador")
    private String cdTipoImportador = null;

    @SerializedName("NrImportador")
    private String nrImportador = null;

    @SerializedName("NrCpfReprLegal")
    private String nrCpfReprLegal = null;

    @SerializedName("CdUrfEntrMerc")
    private String cdUrfEntrMerc = null;

    @SerializedName("NmFornEstr")
    private String nmFornEstr = null;

    @SerializedName("EmailFornecEstr")
    private String emailFornecEstr = null;

    @SerializedName("ResponsavelFornecEstr")
    private String responsavelFornecEstr = null;

    @SerializedName("EdLogrFornEstr")
    private String edLogrFornEstr = null;

    @SerializedName("EdNrFornEstr")
    private String edNrFornEstr = null;

    @SerializedName("EdCidadFornEstr")
    private String edCidadFornEstr = null;

    @SerializedName("EdEstadFornEstr")
    private String edEstadFornEstr = null;

    @SerializedName("CdPaisAquisMerc")
    private String cdPaisAquisMerc = null;

    @SerializedName("CdMercadoriaNcm")
    private String cdMercadoriaNcm = null;

    @SerializedName("CdPaisProcMerc")
    private String cdPaisProcMerc = null;

    @SerializedName("CdAusenciaFabric")
    private String cdAusenciaFabric = null;

    @SerializedName("EdLogrFabric")
    private String edLogrFabric = null;

    @SerializedName("EdNrFabric")
    private String edNrFabric = null;

    @SerializedName("EdCidadFabric")
    private String edCidadFabric = null;

    @SerializedName("EdEstadoFabric")
    private String edEstadoFabric = null;

    @SerializedName("CdMoedaNegociada")
    private String cdMoedaNegociada = null;

    @SerializedName("QtDiaLimitePgto")
    private String qtDiaLimitePgto = null;

    @SerializedName("CdIncotermsVenda")
    private String cdIncotermsVenda = null;

    @SerializedName("InMaterialUsado")
    private String inMaterialUsado = null;

    @SerializedName("InBemEncomenda")
    private String inBemEncomenda = null;

    @SerializedName("DtAtuOperMicro")
    private String dtAtuOperMicro = null;

    @SerializedName("CdRegimeTributar")
    private String cdRegimeTributar = null;

    @SerializedName("CdFundLegRegime")
    private String cdFundLegRegime = null;

    @SerializedName("CdCobertCambial")
    private String cdCobertCambial = null;

    @SerializedName("CdModalidadePgto")
    private String cdModalidadePgto = null;

    @SerializedName("CdUrfDespacho")
    private String cdUrfDespacho = null;

    @SerializedName("InRegDrawback")
    private String inRegDrawback = null;

    /**
     * Kept as text like every other scalar. Gson reads a JSON number under this key as its literal
     * text, so 12.50 and "12.50" both arrive as the String 12.50 with no rounding. On output the
     * value is always written as a JSON string, not a number.
     */
    @SerializedName("VlMercMnegEmb")
    private String vlMercMnegEmb = null;

    @SerializedName("PlMercadoria")
    private String plMercadoria = null;

    @SerializedName("QtUnEstatistica")
    private String qtUnEstatistica = null;

    @SerializedName("TxInfoCompl")
    private String txInfoCompl = null;

    @SerializedName("CdOrgaoFinInter")
    private String cdOrgaoFinInter = null;

    @SerializedName("CdMotivoSemCob")
    private String cdMotivoSemCob = null;

    @SerializedName("NrAtoDrawback")
    private String nrAtoDrawback = null;

    @SerializedName("CdAgenciaSecex")
    private String cdAgenciaSecex = null;

    @SerializedName("CdTipoAcordoTar")
    private String cdTipoAcordoTar = null;

    @SerializedName("CdPaisOrigMerc")
    private String cdPaisOrigMerc = null;

    @SerializedName("EdComplFornEstr")
    private String edComplFornEstr = null;

    @SerializedName("NmFabricanteMerc")
    private String nmFabricanteMerc = null;

    @SerializedName("EmailFabricMerc")
    private String emailFabricMerc = null;

    @SerializedName("ResponsavelFabricMerc")
    private String responsavelFabricMerc = null;

    @SerializedName("EdComplFabric")
    private String edComplFabric = null;

    @SerializedName("CdMercNaladiSh")
    private String cdMercNaladiSh = null;

    @SerializedName("CdAcordoAladi")
    private String cdAcordoAladi = null;

    @SerializedName("NrLiSubstituido")
    private String nrLiSubstituido = null;

    @SerializedName("NrRegDrawback")
    private String nrRegDrawback = null;

    @SerializedName("CondicaoMercadoria")
    private String condicaoMercadoria = null;

    @SerializedName("UnidadeEstatistica")
    private String unidadeEstatistica = null;

    @SerializedName("CdPaisOrigProdDesconhecido")
    private String cdPaisOrigProdDesconhecido = null;

    @SerializedName("IdLi")
    private String idLi = null;

    /**
     * Gson builds this list from a JSON array under the key and uses the element type from the
     * generic declaration. An absent key leaves it null, while an empty array gives an empty list,
     * so null and empty mean different things here.
     */
    @SerializedName("DetalheMercComTratamento")
    private List<DetailMerchandiseWithTreatment> mercadorias = null;

    /**
     * Follows the same null-versus-empty rule as the list above. No getter substitutes an empty
     * list, so code that iterates it must test for null first.
     */
    @SerializedName("ProcessoAnuente")
    private List<ConsentingProcess> processosAnuentes = null;

    /**
     * Declared as a List of DetailNcmLI; Gson reads each array element into that type, and a
     * missing key leaves the field null.
     */
    @SerializedName("DestaqueNcmLI")
    private List<DetailNcmLI> destaques = null;

    /**
     * These last two String fields are declared after the lists, but their getters apply the same
     * null-to-empty replacement as the other String accessors.
     */
    @SerializedName("ParametroTipoEnquadramentoMaterialUsado")
    private String parametroTipoEnquadramentoMaterialUsado = null;

    @SerializedName("ParametroTipoOperacao")
    private String parametroTipoOperacao = null;

    /**
     * Replaces null with the empty string and writes it back, so the first call on an absent value
     * changes the field from null to "". By default Gson omits null fields when serializing, so
     * after this call the key appears in output as an empty string where it was left out before.
     * Example: read {"IdLi":"7"}, call this getter, then serialize; the output holds
     * "CdOrigemLI":"" as well as "IdLi":"7".
     */
    public String getCdOrigemLI() {
        if (cdOrigemLI == null) {
            cdOrigemLI = "";
            // The early return hands back the same empty string just stored. The later return
            // covers every non-null value, including one that was already empty, and leaves it
            // untouched.
            return cdOrigemLI;
        }
        return cdOrigemLI;
    }

    /**
     * Stores the argument as given. Passing null restores the absent state, which the next getter
     * call turns back into "". An explicit empty string is written by Gson even if no getter is
     * ever called.
     */
    public void setCdOrigemLI(String cdOrigemLI) {
        this.cdOrigemLI = cdOrigemLI;
    }

    /**
     * A caller cannot use this getter to tell whether the JSON lacked the key or carried an empty
     * string, because both cases return "". Only the field's state before the first call differs,
     * and the call itself erases that difference.
     */
    public String getInSalvoDiag() {
        if (inSalvoDiag == null) {
            inSalvoDiag = "";
            return inSalvoDiag;
        }
        return inSalvoDiag;
    }

    public void setInSalvoDiag(String inSalvoDiag) {
        this.inSalvoDiag = inSalvoDiag;
    }

    public String getInSelecaoDiag() {
        if (inSelecaoDiag == null) {
            inSelecaoDiag = "";
            return inSelecaoDiag;
        }
        return inSelecaoDiag;
    }

    public void setInSelecaoDiag(String inSelecaoDiag) {
        this.inSelecaoDiag = inSelecaoDiag;
    }

    public String getNrIdentUsuario() {
        if (nrIdentUsuario == null) {
            nrIdentUsuario = "";
            return nrIdentUsuario;
        }
        return nrIdentUsuario;
    }

    public void setNrIdentUsuario(String nrIdentUsuario) {
        this.nrIdentUsuario = nrIdentUsuario;
    }

    public String getCdTipoImportador() {
        if (cdTipoImportador == null) {
            cdTipoImportador = "";
            return cdTipoImportador;
        }
        return cdTipoImportador;
    }

    public void setCdTipoImportador(String cdTipoImportador) {
        this.cdTipoImportador = cdTipoImportador;
    }

    /**
     * Returns the stored text without trimming or reformatting. Any spacing, leading zeros or
     * punctuation the JSON held is passed on unchanged.
     */
    public String getNrImportador() {
        if (nrImportador == null) {
            nrImportador = "";
            return nrImportador;
        }
        return nrImportador;
    }

    public void setNrImportador(String nrImportador) {
        this.nrImportador = nrImportador;
    }

    public String getNrCpfReprLegal() {
        if (nrCpfReprLegal == null) {
            nrCpfReprLegal = "";
            return nrCpfReprLegal;
        }
        return nrCpfReprLegal;
    }

    public void setNrCpfReprLegal(String nrCpfReprLegal) {
        this.nrCpfReprLegal = nrCpfReprLegal;
    }

    public String getCdUrfEntrMerc() {
        if (cdUrfEntrMerc == null) {
            cdUrfEntrMerc = "";
            return cdUrfEntrMerc;
        }
        return cdUrfEntrMerc;
    }

    public void setCdUrfEntrMerc(String cdUrfEntrMerc) {
        this.cdUrfEntrMerc = cdUrfEntrMerc;
    }

    /**
     * Reading any getter before a Gson write makes that key appear in the output. Code that builds
     * output should read only the fields it means to emit, or expect empty-string keys for every
     * other field it touched.
     */
    public String getNmFornEstr() {
        if (nmFornEstr == null) {
            nmFornEstr = "";
            return nmFornEstr;
        }
        return nmFornEstr;
    }

    public void setNmFornEstr(String nmFornEstr) {
        this.nmFornEstr = nmFornEstr;
    }


    /**
     * The empty string stored here is the interned "" literal. A later == comparison with ""
     * therefore succeeds after a getter call. Empty strings read from JSON are not guaranteed to
     * be that same instance, so comparisons should use isEmpty() or equals.
     */
    public String getEdLogrFornEstr() {
        if (edLogrFornEstr == null) {
            edLogrFornEstr = "";
            return edLogrFornEstr;
        }
        return edLogrFornEstr;
    }

    public void setEdLogrFornEstr(String edLogrFornEstr) {
        this.edLogrFornEstr = edLogrFornEstr;
    }

    public String getEdNrFornEstr() {
        if (edNrFornEstr == null) {
            edNrFornEstr = "";
            return edNrFornEstr;
        }
        return edNrFornEstr;
    }

    public void setEdNrFornEstr(String edNrFornEstr) {
        this.edNrFornEstr = edNrFornEstr;
    }

    public String getEdCidadFornEstr() {
        if (edCidadFornEstr == null) {
            edCidadFornEstr = "";
            return edCidadFornEstr;
        }
        return edCidadFornEstr;
    }

    public void setEdCidadFornEstr(String edCidadFornEstr) {
        this.edCidadFornEstr = edCidadFornEstr;
    }

    public String getEdEstadFornEstr() {
        if (edEstadFornEstr == null) {
            edEstadFornEstr = "";
            return edEstadFornEstr;
        }
        return edEstadFornEstr;
    }

    public void setEdEstadFornEstr(String edEstadFornEstr) {
        this.edEstadFornEstr = edEstadFornEstr;
    }

    public String getCdPaisAquisMerc() {
        if (cdPaisAquisMerc == null) {
            cdPaisAquisMerc = "";
            return cdPaisAquisMerc;
        }
        return cdPaisAquisMerc;
    }

    public void setCdPaisAquisMerc(String cdPaisAquisMerc) {
        this.cdPaisAquisMerc = cdPaisAquisMerc;
    }

    public String getCdMercadoriaNcm() {
        if (cdMercadoriaNcm == null) {
            cdMercadoriaNcm = "";
            return cdMercadoriaNcm;
        }
        return cdMercadoriaNcm;
    }

    public void setCdMercadoriaNcm(String cdMercadoriaNcm) {
        this.cdMercadoriaNcm = cdMercadoriaNcm;
    }

    public String getCdPaisProcMerc() {
        if (cdPaisProcMerc == null) {
            cdPaisProcMerc = "";
            return cdPaisProcMerc;
        }
        return cdPaisProcMerc;
    }

    public void setCdPaisProcMerc(String cdPaisProcMerc) {
        this.cdPaisProcMerc = cdPaisProcMerc;
    }

    public String getCdAusenciaFabric() {
        if (cdAusenciaFabric == null) {
            cdAusenciaFabric = "";
            return cdAusenciaFabric;
        }
        return cdAusenciaFabric;
    }

    public void setCdAusenciaFabric(String cdAusenciaFabric) {
        this.cdAusenciaFabric = cdAusenciaFabric;
    }

    public String getEdLogrFabric() {
        if (edLogrFabric == null) {
            edLogrFabric = "";
            return edLogrFabric;
        }
        return edLogrFabric;
    }

    public void setEdLogrFabric(String edLogrFabric) {
        this.edLogrFabric = edLogrFabric;
    }

    public String getEdNrFabric() {
        if (edNrFabric == null) {
            edNrFabric = "";
            return edNrFabric;
        }
        return edNrFabric;
    }

    public void setEdNrFabric(String edNrFabric) {
        this.edNrFabric = edNrFabric;
    }

    public String getEdCidadFabric() {
        if (edCidadFabric == null) {
            edCidadFabric = "";
            return edCidadFabric;
        }
        return edCidadFabric;
    }

    public void setEdCidadFabric(String edCidadFabric) {
        this.edCidadFabric = edCidadFabric;
    }

    public String getEdEstadoFabric() {
        if (edEstadoFabric == null) {
            edEstadoFabric = "";
            return edEstadoFabric;
        }
        return edEstadoFabric;
    }

    public void setEdEstadoFabric(String edEstadoFabric) {
        this.edEstadoFabric = edEstadoFabric;
    }

    public String getCdMoedaNegociada() {
        if (cdMoedaNegociada == null) {
            cdMoedaNegociada = "";
            return cdMoedaNegociada;
        }
        return cdMoedaNegociada;
    }

    public void setCdMoedaNegociada(String cdMoedaNegociada) {
        this.cdMoedaNegociada = cdMoedaNegociada;
    }

    public String getQtDiaLimitePgto() {
        if (qtDiaLimitePgto == null) {
            qtDiaLimitePgto = "";
            return qtDiaLimitePgto;
        }
        return qtDiaLimitePgto;
    }

    public void setQtDiaLimitePgto(String qtDiaLimitePgto) {
        this.qtDiaLimitePgto = qtDiaLimitePgto;
    }

    public String getCdIncotermsVenda() {
        if (cdIncotermsVenda == null) {
            cdIncotermsVenda = "";
            return cdIncotermsVenda;
        }
        return cdIncotermsVenda;
    }

    public void setCdIncotermsVenda(String cdIncotermsVenda) {
        this.cdIncotermsVenda = cdIncotermsVenda;
    }

    public String getInMaterialUsado() {
        if (inMaterialUsado == null) {
            inMaterialUsado = "";
            return inMaterialUsado;
        }
        return inMaterialUsado;
    }

    public void setInMaterialUsado(String inMaterialUsado) {
        this.inMaterialUsado = inMaterialUsado;
    }

    public String getInBemEncomenda() {
        if (inBemEncomenda == null) {
            inBemEncomenda = "";
            return inBemEncomenda;
        }
        return inBemEncomenda;
    }

    public void setInBemEncomenda(String inBemEncomenda) {
        this.inBemEncomenda = inBemEncomenda;
    }

    public String getDtAtuOperMicro() {
        if (dtAtuOperMicro == null) {
            dtAtuOperMicro = "";
            return dtAtuOperMicro;
        }
        return dtAtuOperMicro;
    }

    public void setDtAtuOperMicro(String dtAtuOperMicro) {
        this.dtAtuOperMicro = dtAtuOperMicro;
    }

    public String getCdRegimeTributar() {
        if (cdRegimeTributar == null) {
            cdRegimeTributar = "";
            return cdRegimeTributar;
        }
        return cdRegimeTributar;
    }

    public void setCdRegimeTributar(String cdRegimeTributar) {
        this.cdRegimeTributar = cdRegimeTributar;
    }

    public String getCdFundLegRegime() {
        if (cdFundLegRegime == null) {
            cdFundLegRegime = "";
            return cdFundLegRegime;
        }
        return cdFundLegRegime;
    }

    public void setCdFundLegRegime(String cdFundLegRegime) {
        this.cdFundLegRegime = cdFundLegRegime;
    }

    public String getCdCobertCambial() {
        if (cdCobertCambial == null) {
            cdCobertCambial = "";
            return cdCobertCambial;
        }
        return cdCobertCambial;
    }

    public void setCdCobertCambial(String cdCobertCambial) {
        this.cdCobertCambial = cdCobertCambial;
    }

    public String getCdModalidadePgto() {
        if (cdModalidadePgto == null) {
            cdModalidadePgto = "";
            return cdModalidadePgto;
        }
        return cdModalidadePgto;
    }

    public void setCdModalidadePgto(String cdModalidadePgto) {
        this.cdModalidadePgto = cdModalidadePgto;
    }

    public String getCdUrfDespacho() {
        if (cdUrfDespacho == null) {
            cdUrfDespacho = "";
            return cdUrfDespacho;
        }
        return cdUrfDespacho;
    }

    public void setCdUrfDespacho(String cdUrfDespacho) {
        this.cdUrfDespacho = cdUrfDespacho;
    }

    public String getInRegDrawback() {
        if (inRegDrawback == null) {
            inRegDrawback = "";
            return inRegDrawback;
        }
        return inRegDrawback;
    }

    public void setInRegDrawback(String inRegDrawback) {
        this.inRegDrawback = inRegDrawback;
    }

    /**
     * An empty result from this getter is not a number. Code that parses it with new BigDecimal or
     * Double.parseDouble gets a NumberFormatException when the key was absent, so such callers
     * need to test isEmpty() before parsing.
     */
    public String getVlMercMnegEmb() {
        if (vlMercMnegEmb == null) {
            vlMercMnegEmb = "";
            return vlMercMnegEmb;
        }
        return vlMercMnegEmb;
    }

    public void setVlMercMnegEmb(String vlMercMnegEmb) {
        this.vlMercMnegEmb = vlMercMnegEmb;
    }

    public String getPlMercadoria() {
        if (plMercadoria == null) {
            plMercadoria = "";
            return plMercadoria;
        }
        return plMercadoria;
    }

    public void setPlMercadoria(String plMercadoria) {
        this.plMercadoria = plMercadoria;
    }

    public String getQtUnEstatistica() {
        if (qtUnEstatistica == null) {
            qtUnEstatistica = "";
            return qtUnEstatistica;
        }
        return qtUnEstatistica;
    }

    public void setQtUnEstatistica(String qtUnEstatistica) {
        this.qtUnEstatistica = qtUnEstatistica;
    }

    public String getTxInfoCompl() {
        if (txInfoCompl == null) {
            txInfoCompl = "";
            return txInfoCompl;
        }
        return txInfoCompl;
    }

    public void setTxInfoCompl(String txInfoCompl) {
        this.txInfoCompl = txInfoCompl;
    }

    public String getCdOrgaoFinInter() {
        if (cdOrgaoFinInter == null) {
            cdOrgaoFinInter = "";
            return cdOrgaoFinInter;
        }
        return cdOrgaoFinInter;
    }

    public void setCdOrgaoFinInter(String cdOrgaoFinInter) {
        this.cdOrgaoFinInter = cdOrgaoFinInter;
    }

    public String getCdMotivoSemCob() {
        if (cdMotivoSemCob == null) {
            cdMotivoSemCob = "";
            return cdMotivoSemCob;
        }
        return cdMotivoSemCob;
    }

    public void setCdMotivoSemCob(String cdMotivoSemCob) {
        this.cdMotivoSemCob = cdMotivoSemCob;
    }

    public String getNrAtoDrawback() {
        if (nrAtoDrawback == null) {
            nrAtoDrawback = "";
            return nrAtoDrawback;
        }
        return nrAtoDrawback;
    }

    public void setNrAtoDrawback(String nrAtoDrawback) {
        this.nrAtoDrawback = nrAtoDrawback;
    }

    public String getCdAgenciaSecex() {
        if (cdAgenciaSecex == null) {
            cdAgenciaSecex = "";
            return cdAgenciaSecex;
        }
        return cdAgenciaSecex;
    }

    public void setCdAgenciaSecex(String cdAgenciaSecex) {
        this.cdAgenciaSecex = cdAgenciaSecex;
    }

    public String getCdTipoAcordoTar() {
        if (cdTipoAcordoTar == null) {
            cdTipoAcordoTar = "";
            return cdTipoAcordoTar;
        }
        return cdTipoAcordoTar;
    }

    public void setCdTipoAcordoTar(String cdTipoAcordoTar) {
        this.cdTipoAcordoTar = cdTipoAcordoTar;
    }

    public String getCdPaisOrigMerc() {
        if (cdPaisOrigMerc == null) {
            cdPaisOrigMerc = "";
            return cdPaisOrigMerc;
        }
        return cdPaisOrigMerc;
    }

    public void setCdPaisOrigMerc(String cdPaisOrigMerc) {
        this.cdPaisOrigMerc = cdPaisOrigMerc;
    }

    public String getEdComplFornEstr() {
        if (edComplFornEstr == null) {
            edComplFornEstr = "";
            return edComplFornEstr;
        }
        return edComplFornEstr;
    }

    public void setEdComplFornEstr(String edComplFornEstr) {
        this.edComplFornEstr = edComplFornEstr;
    }

    public String getNmFabricanteMerc() {
        if (nmFabricanteMerc == null) {
            nmFabricanteMerc = "";
            return nmFabricanteMerc;
        }
        return nmFabricanteMerc;
    }

    public void setNmFabricanteMerc(String nmFabricanteMerc) {
        this.nmFabricanteMerc = nmFabricanteMerc;
    }

    public String getEdComplFabric() {
        if (edComplFabric == null) {
            edComplFabric = "";
            return edComplFabric;
        }
        return edComplFabric;
    }

    public void setEdComplFabric(String edComplFabric) {
        this.edComplFabric = edComplFabric;
    }

    public String getCdMercNaladiSh() {
        if (cdMercNaladiSh == null) {
            cdMercNaladiSh = "";
            return cdMercNaladiSh;
        }
        return cdMercNaladiSh;
    }

    public void setCdMercNaladiSh(String cdMercNaladiSh) {
        this.cdMercNaladiSh = cdMercNaladiSh;
    }

    public String getCdAcordoAladi() {
        if (cdAcordoAladi == null) {
            cdAcordoAladi = "";
            return cdAcordoAladi;
        }
        return cdAcordoAladi;
    }

    public void setCdAcordoAladi(String cdAcordoAladi) {
        this.cdAcordoAladi = cdAcordoAladi;
    }

    public String getNrLiSubstituido() {
        if (nrLiSubstituido == null) {
            nrLiSubstituido = "";
            return nrLiSubstituido;
        }
        return nrLiSubstituido;
    }

    public void setNrLiSubstituido(String nrLiSubstituido) {
        this.nrLiSubstituido = nrLiSubstituido;
    }

    public String getNrRegDrawback() {
        if (nrRegDrawback == null) {
            nrRegDrawback = "";
            return nrRegDrawback;
        }
        return nrRegDrawback;
    }

    public void setNrRegDrawback(String nrRegDrawback) {
        this.nrRegDrawback = nrRegDrawback;
    }

    public String getCondicaoMercadoria() {
        if (condicaoMercadoria == null) {
            condicaoMercadoria = "";
            return condicaoMercadoria;
        }
        return condicaoMercadoria;
    }

    public void setCondicaoMercadoria(String condicaoMercadoria) {
        this.condicaoMercadoria = condicaoMercadoria;
    }

    public String getUnidadeEstatistica() {
        if (unidadeEstatistica == null) {
            unidadeEstatistica = "";
            return unidadeEstatistica;
        }
        return unidadeEstatistica;
    }

    public void setUnidadeEstatistica(String unidadeEstatistica) {
        this.unidadeEstatistica = unidadeEstatistica;
    }

    public String getCdPaisOrigProdDesconhecido() {
        if (cdPaisOrigProdDesconhecido == null) {
            cdPaisOrigProdDesconhecido = "";
            return cdPaisOrigProdDesconhecido;
        }
        return cdPaisOrigProdDesconhecido;
    }

    public void setCdPaisOrigProdDesconhecido(String cdPaisOrigProdDesconhecido) {
        this.cdPaisOrigProdDesconhecido = cdPaisOrigProdDesconhecido;
    }

    /**
     * Returns "" rather than null when no id was read, so a check for a missing id must test
     * isEmpty(), not null. As with the other String getters, the call also makes the key appear in
     * later output.
     */
    public String getIdLi() {
        if (idLi == null) {
            idLi = "";
            return idLi;
        }
        return idLi;
    }

    public void setIdLi(String idLi) {
        this.idLi = idLi;
    }

    /**
     * Unlike the String getters, this returns null when the key was absent; no empty list is put
     * in its place, and the field stays null.
     */
    public List<DetailMerchandiseWithTreatment> getMercadorias() {
        return mercadorias;
    }

    /**
     * Keeps the caller's list itself, not a copy, and getMercadorias returns that same reference.
     * Changes made through either side show up in this object and in its next serialization.
     */
    public void setMercadorias(List<DetailMerchandiseWithTreatment> mercadorias) {
        this.mercadorias = mercadorias;
    }

    /**
     * Returns the stored reference or null, with no substitution, so callers handle null the same
     * way as for getMercadorias.
     */
    public List<ConsentingProcess> getProcessosAnuentes() {
        return processosAnuentes;
    }

    public void setProcessosAnuentes(List<ConsentingProcess> processosAnuentes) {
        this.processosAnuentes = processosAnuentes;
    }

    /**
     * Returns the stored reference, so adding to the returned list also changes what Gson writes
     * under DestaqueNcmLI.
     */
    public List<DetailNcmLI> getDestaques() {
        return destaques;
    }

    /**
     * Passing an empty list makes Gson write an empty array under DestaqueNcmLI. Passing null
     * leaves the key out under Gson's default settings.
     */
    public void setDestaques(List<DetailNcmLI> destaques) {
        this.destaques = destaques;
    }

    /**
     * Sits after the list accessors but behaves like the other String getters. The field it reads
     * is declared near the top of the class, beside the related supplier fields.
     */
    public String getEmailFornecEstr() {
        if (emailFornecEstr == null) {
            emailFornecEstr = "";
            return emailFornecEstr;
        }
        return emailFornecEstr;
    }

    public void setEmailFornecEstr(String emailFornecEstr) {
        this.emailFornecEstr = emailFornecEstr;
    }

    public String getResponsavelFornecEstr() {
        if (responsavelFornecEstr == null) {
            responsavelFornecEstr = "";
            return responsavelFornecEstr;
        }
        return responsavelFornecEstr;
    }

    public void setResponsavelFornecEstr(String responsavelFornecEstr) {
        this.responsavelFornecEstr = responsavelFornecEstr;
    }

    public String getEmailFabricMerc() {
        if (emailFabricMerc == null) {
            emailFabricMerc = "";
            return emailFabricMerc;
        }
        return emailFabricMerc;
    }

    public void setEmailFabricMerc(String emailFabricMerc) {
        this.emailFabricMerc = emailFabricMerc;
    }

    public String getResponsavelFabricMerc() {
        if (responsavelFabricMerc == null) {
            responsavelFabricMerc = "";
            return responsavelFabricMerc;
        }
        return responsavelFabricMerc;
    }

    public void setResponsavelFabricMerc(String responsavelFabricMerc) {
        this.responsavelFabricMerc = responsavelFabricMerc;
    }

    /**
     * Uses the same null-to-empty write-back as the other String getters. A fresh instance that
     * never went through Gson therefore returns "" here, not null.
     */
    public String getParametroTipoEnquadramentoMaterialUsado() {
        if (parametroTipoEnquadramentoMaterialUsado == null) {
            parametroTipoEnquadramentoMaterialUsado = "";
            return parametroTipoEnquadramentoMaterialUsado;
        }
        return parametroTipoEnquadramentoMaterialUsado;
    }

    public void setParametroTipoEnquadramentoMaterialUsado(String parametroTipoEnquadramentoMaterialUsado) {
        this.parametroTipoEnquadramentoMaterialUsado = parametroTipoEnquadramentoMaterialUsado;
    }

    /**
     * Returns the stored text as is. An empty result means the key was absent, it was set to null,
     * or it was set to an empty string, and the three cases cannot be told apart here.
     */
    public String getParametroTipoOperacao() {
        if (parametroTipoOperacao == null) {
            parametroTipoOperacao = "";
            return parametroTipoOperacao;
        }
        return parametroTipoOperacao;
    }

    /**
     * Like every setter in the class, this performs no check on length or content, so any string,
     * including null or an empty one, is stored and later written out by Gson as given.
     */
    public void setParametroTipoOperacao(String parametroTipoOperacao) {
        this.parametroTipoOperacao = parametroTipoOperacao;
    }
}
