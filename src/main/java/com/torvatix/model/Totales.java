package com.torvatix.model;

import java.util.HashMap;

/**
 * Totals of one processed workbook: amounts and VAT amounts, keyed by code or casilla.
 */
public class Totales {
	
	private HashMap<String, String> totales;
	private HashMap<String, String> totales_iva;
	
	public HashMap<String, String> getTotales() {
		return totales;
	}

	public void setTotales(HashMap<String, String> totales) {
		this.totales = totales;
	}

	public HashMap<String, String> getTotales_iva() {
		return totales_iva;
	}

	public void setTotales_iva(HashMap<String, String> totales_iva) {
		this.totales_iva = totales_iva;
	}

}
