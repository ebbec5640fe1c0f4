/*
 * JPA entity for the company catalog: each row pairs a company code with its NIF, and the database
 * fills in the id on insert.
 */
package com.torvatix.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * Company catalog row: the company code used in the file names and its NIF.
 */
@Entity
public class EmpresasCatalog {
	
	/**
	 * An unsaved object holds 0 here; the repository's save returns the stored copy with the
	 * serial value set.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(columnDefinition = "serial")
	private int id;
	
	private String empresa;
	private String nif;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getEmpresa() {
		return empresa;
	}
	public void setEmpresa(String empresa) {
		this.empresa = empresa;
	}
	public String getNif() {
		return nif;
	}
	public void setNif(String nif) {
		this.nif = nif;
	}

}
