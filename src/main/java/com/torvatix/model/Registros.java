/*
 * Value holder for one list record: the constructor fixes the fields read from the book row (date,
 * NIF, name, amount, type, country, document and month), and setters fill the derived fields
 * afterwards. Of the constructor fields, only the amount can be replaced later. Values, amounts
 * included, are kept as strings, so callers do any number parsing.
 */
package com.torvatix.model;

/**
 * One record of a 349 or 347 list, taken from a row of an invoice book.
 */
public class Registros {
	
	private String fecha;
	private String nif;
	private String nombre;
	private String importe;
	private String tipo;
	private String pais;
	private String documento;
	/**
	 * The month is the only numeric field and has no setter.
	 */
	private int mes;
	private String tipo_cod;
	private String descripcion;
	private String pais_sigla;
	private String ref;
	private String fecha_decl;
	private String fecha_cont;
	private String consta;
	private String acreedor;
	private String importe_iva;
	private String importe_brut;
	private String lf;
	
	/**
	 * The eight arguments are stored as given, with no checks, so null stays null; every other
	 * field starts as null until its setter runs.
	 */
	public Registros(String fecha, String nif, String nombre, String importe, String tipo, String pais, String documento, int mes) {
		this.fecha = fecha;
		this.nif = nif;
		this.nombre = nombre;
		this.importe = importe;
		this.tipo = tipo;
		this.pais = pais;
		this.documento = documento;
		this.mes = mes;
	}

	public String getFecha() {
		return fecha;
	}

	public String getNif() {
		return nif;
	}

	public String getNombre() {
		return nombre;
	}

	public String getImporte() {
		return importe;
	}

	public String getTipo() {
		return tipo;
	}

	public String getPais() {
		return pais;
	}

	public String getDocumento() {
		return documento;
	}

	public int getMes() {
		return mes;
	}

	/**
	 * The only constructor field that can be replaced after construction.
	 */
	public void setImporte(String importe) {
		this.importe = importe;
	}

	public String getTipo_cod() {
		return tipo_cod;
	}

	public void setTipo_cod(String tipo_cod) {
		this.tipo_cod = tipo_cod;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public String getPais_sigla() {
		return pais_sigla;
	}

	public void setPais_sigla(String pais_sigla) {
		this.pais_sigla = pais_sigla;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public String getFecha_decl() {
		return fecha_decl;
	}

	public void setFecha_decl(String fecha_decl) {
		this.fecha_decl = fecha_decl;
	}

	public String getFecha_cont() {
		return fecha_cont;
	}

	public void setFecha_cont(String fecha_cont) {
		this.fecha_cont = fecha_cont;
	}

	public String getConsta() {
		return consta;
	}

	public void setConsta(String consta) {
		this.consta = consta;
	}

	public String getAcreedor() {
		return acreedor;
	}

	public void setAcreedor(String acreedor) {
		this.acreedor = acreedor;
	}

	public void setImporte_iva(String importe_iva) {
		this.importe_iva = importe_iva;
	}

	public void setImporte_brut(String importe_brut) {
		this.importe_brut = importe_brut;
	}

	public String getLf() {
		return lf;
	}

	public void setLf(String lf) {
		this.lf = lf;
	}

}
