package com.dortevan.suitegtm.xmlconversion.li;

import com.google.gson.annotations.SerializedName;

/**
 * Representa o detalhamento das mercadorias com tratamento das informações
 * 
 */

public class DetailMerchandiseWithTreatment {

	/**
	 * All values, including quantities and amounts, are kept as text exactly as received; nothing
	 * here parses them as numbers.
	 */
	@SerializedName("QtMercUnComerc")
	private String qtMercUnComerc;

	@SerializedName("NmUnMedidComer")
	private String nmUnMedidComer;

	@SerializedName("VlUnidCondVenda")
	private String vlUnidCondVenda;

	@SerializedName("TxDescDetMerc")
	private String txDescDetMerc;

	@SerializedName("QtProdDrawback")
	private String qtProdDrawback;

	@SerializedName("VlProdDrawback")
	private String vlProdDrawback;

	@SerializedName("VlTotal")
	private String vlTotal;

	// nr do item do drawback
	@SerializedName("NrItemDrawback")
	private String nrItemDrawback;

	@SerializedName("VlPesoLiqUnitarioKg")
	private String vlPesoLiqUnitarioKg;

	@SerializedName("VlPesoLiqTotalKg")
	private String vlPesoLiqTotalKg;

	/**
	 * The JSON key differs from the field name, so renaming the field does not change the mapping,
	 * but changing this key does.
	 */
	@SerializedName("ValorLocalEmbarqueUnitario")
	private String vlMercMnegEmb;

	/**
	 * The field starts with a capital letter while the getter and setter use lower case; Gson
	 * reads the key, not the field name.
	 */
	@SerializedName("VltotLocalEmb")
	private String VltotLocalEmb;

	// quantidade na unidade estatística do detalhamento
	@SerializedName("QtUnEstatistica")
	private String qtUnEstatistica;

	@SerializedName("TxMarca")
	private String txMarca;

	@SerializedName("TxModelo")
	private String txModelo;

	@SerializedName("NrNumSerie")
	private String nrNumSerie;

	@SerializedName("TxAnoFabricacao")
	private String txAnoFabricacao;

	/**
	 * @return the nrItemDrawback
	 */
	public String getNrItemDrawback() {
		// Every getter in this class turns null into "" and stores it, so the field is non-null
		// after the first read. Gson omits null fields by default, so a field that has been read
		// is then written as "" instead of being left out. A setter given null restores the unset
		// state.
		if (nrItemDrawback == null) {
			return nrItemDrawback = "";
		}
		return nrItemDrawback;
	}

	/**
	 * @param nrItemDrawback the nrItemDrawback to set
	 */
	public void setNrItemDrawback(String nrItemDrawback) {
		this.nrItemDrawback = nrItemDrawback;
	}

	/**
	 * @return the qtMercUnComerc
	 */
	public String getQtMercUnComerc() {
		if (this.qtMercUnComerc == null) {
			return qtMercUnComerc = "";
		}
		return qtMercUnComerc;
	}

	/**
	 * @param qtMercUnComerc the qtMercUnComerc to set
	 */
	public void setQtMercUnComerc(String qtMercUnComerc) {
		this.qtMercUnComerc = qtMercUnComerc;
	}

	/**
	 * @return the nmUnMedidComer
	 */
	public String getNmUnMedidComer() {
		if (nmUnMedidComer == null) {
			return nmUnMedidComer = "";
		}
		return nmUnMedidComer;
	}

	/**
	 * @param nmUnMedidComer the nmUnMedidComer to set
	 */
	public void setNmUnMedidComer(String nmUnMedidComer) {
		this.nmUnMedidComer = nmUnMedidComer;
	}

	/**
	 * @return the txDescDetMerc
	 */
	public String getTxDescDetMerc() {
		if (txDescDetMerc == null) {
			return txDescDetMerc = "";
		}
		return txDescDetMerc;
	}

	/**
	 * @param txDescDetMerc the txDescDetMerc to set
	 */
	public void setTxDescDetMerc(String txDescDetMerc) {
		this.txDescDetMerc = txDescDetMerc;
	}

	/**
	 * @return the qtProdDrawback
	 */
	public String getQtProdDrawback() {
		if (qtProdDrawback == null) {
			return qtProdDrawback = "";
		}
		return qtProdDrawback;
	}

	/**
	 * @param qtProdDrawback the qtProdDrawback to set
	 */
	public void setQtProdDrawback(String qtProdDrawback) {
		this.qtProdDrawback = qtProdDrawback;
	}

	/**
	 * @return the vlProdDrawback
	 */
	public String getVlProdDrawback() {
		if (vlProdDrawback == null) {
			return vlProdDrawback = "";
		}
		return vlProdDrawback;
	}

	/**
	 * @param vlProdDrawback the vlProdDrawback to set
	 */
	public void setVlProdDrawback(String vlProdDrawback) {
		this.vlProdDrawback = vlProdDrawback;
	}

	/**
	 * @return the vlUnidCondVenda
	 */
	public String getVlUnidCondVenda() {
		if (vlUnidCondVenda == null) {
			return vlUnidCondVenda = "";
		}
		return vlUnidCondVenda;
	}

	/**
	 * @param vlUnidCondVenda the vlUnidCondVenda to set
	 */
	public void setVlUnidCondVenda(String vlUnidCondVenda) {
		this.vlUnidCondVenda = vlUnidCondVenda;
	}

	/**
	 * @return the vlTotal
	 */
	public String getVlTotal() {
		if (vlTotal == null) {
			return vlTotal = "";
		}
		return vlTotal;
	}

	/**
	 * @param vlTotal the vlTotal to set
	 */
	public void setVlTotal(String vlTotal) {
		this.vlTotal = vlTotal;
	}

	/**
	 * @return the vlPesoLiqUnitarioKg
	 */
	public String getVlPesoLiqUnitarioKg() {
		if (vlPesoLiqUnitarioKg == null) {
			return vlPesoLiqUnitarioKg = "";
		}
		return vlPesoLiqUnitarioKg;
	}

	/**
	 * @param vlPesoLiqUnitarioKg the vlPesoLiqUnitarioKg to set
	 */
	public void setVlPesoLiqUnitarioKg(String vlPesoLiqUnitarioKg) {
		this.vlPesoLiqUnitarioKg = vlPesoLiqUnitarioKg;
	}

	/**
	 * @return the vlPesoLiqTotalKg
	 */
	public String getVlPesoLiqTotalKg() {
		if (vlPesoLiqTotalKg == null) {
			return vlPesoLiqTotalKg = "";
		}
		return vlPesoLiqTotalKg;
	}

	/**
	 * @param vlPesoLiqTotalKg the vlPesoLiqTotalKg to set
	 */
	public void setVlPesoLiqTotalKg(String vlPesoLiqTotalKg) {
		this.vlPesoLiqTotalKg = vlPesoLiqTotalKg;
	}

	/**
	 * @return the vlMercMnegEmb
	 */
	public String getVlMercMnegEmb() {
		if (vlMercMnegEmb == null) {
			return vlMercMnegEmb = "";
		}
		return vlMercMnegEmb;
	}

	/**
	 * @param vlMercMnegEmb the vlMercMnegEmb to set
	 */
	public void setVlMercMnegEmb(String vlMercMnegEmb) {
		this.vlMercMnegEmb = vlMercMnegEmb;
	}

	/**
	 * @return the vltotLocalEmb
	 */
	public String getVltotLocalEmb() {
		if (VltotLocalEmb == null) {
			return VltotLocalEmb = "";
		}
		return VltotLocalEmb;
	}

	/**
	 * @param vltotLocalEmb the vltotLocalEmb to set
	 */
	public void setVltotLocalEmb(String vltotLocalEmb) {
		// No "this." is needed because the parameter differs from the field only in case.
		VltotLocalEmb = vltotLocalEmb;
	}

	/**
	 * @return the qtUnEstatistica
	 */
	public String getQtUnEstatistica() {
		if (qtUnEstatistica == null) {
			return qtUnEstatistica = "";
		}
		return qtUnEstatistica;
	}

	/**
	 * @param qtUnEstatistica the qtUnEstatistica to set
	 */
	public void setQtUnEstatistica(String qtUnEstatistica) {
		this.qtUnEstatistica = qtUnEstatistica;
	}

	/**
	 * @return the txMarca
	 */
	public String getTxMarca() {
		if (txMarca == null) {
			return txMarca = "";
		}
		return txMarca;
	}

	/**
	 * @param txMarca the txMarca to set
	 */
	public void setTxMarca(String txMarca) {
		this.txMarca = txMarca;
	}

	/**
	 * @return the txModelo
	 */
	public String getTxModelo() {
		if (txModelo == null) {
			return txModelo = "";
		}
		return txModelo;
	}

	/**
	 * @param txModelo the txModelo to set
	 */
	public void setTxModelo(String txModelo) {
		this.txModelo = txModelo;
	}

	/**
	 * @return the nrNumSerie
	 */
	public String getNrNumSerie() {
		if (nrNumSerie == null) {
			return nrNumSerie = "";
		}
		return nrNumSerie;
	}

	/**
	 * @param nrNumSerie the nrNumSerie to set
	 */
	public void setNrNumSerie(String nrNumSerie) {
		this.nrNumSerie = nrNumSerie;
	}

	/**
	 * @return the txAnoFabricacao
	 */
	public String getTxAnoFabricacao() {
		if (txAnoFabricacao == null) {
			return txAnoFabricacao = "";
		}
		return txAnoFabricacao;
	}

	/**
	 * @param txAnoFabricacao the txAnoFabricacao to set
	 */
	public void setTxAnoFabricacao(String txAnoFabricacao) {
		this.txAnoFabricacao = txAnoFabricacao;
	}

}
