/*
 * Plain holder that groups an Excel workbook, two lists of Registros, a Totales object and a
 * modelo string so they can be passed around together. The setters store the given references
 * without copying or checking them, and the getters return those same references, so changes made
 * through a returned list show up in the holder.
 */
package com.torvatix.model;

import java.util.ArrayList;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class RFiles {
	
	private XSSFWorkbook rfiles;
	private ArrayList<Registros> d1349;
	private ArrayList<Registros> zx349;
	private Totales totales;
	private String modelo;
	
	public XSSFWorkbook getRfiles() {
		return rfiles;
	}

	public void setRfiles(XSSFWorkbook diario) {
		this.rfiles = diario;
	}

	public Totales getTotales() {
		return totales;
	}

	public void setTotales(Totales totales) {
		this.totales = totales;
	}
	
	public ArrayList<Registros> getD1349() {
		return d1349;
	}

	public void setD1349(ArrayList<Registros> d1349) {
		this.d1349 = d1349;
	}

	public ArrayList<Registros> getZx349() {
		return zx349;
	}

	public void setZx349(ArrayList<Registros> zx349) {
		this.zx349 = zx349;
	}

	public String getModelo() {
		return modelo;
	}

	public void setModelo(String modelo) {
		this.modelo = modelo;
	}

}
