/*
 * JPA entity mapping one catalog row with an auto-numbered key and four plain columns, concepto,
 * casilla, titulo and celda. ConceptosCatalogRepository loads these rows, matching on concepto,
 * and ConceptosCatalogService fetches them by key.
 */
package com.torvatix.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class ConceptosCatalog {
	
	/**
	 * IDENTITY leaves key generation to the database, and the serial column type supplies the next
	 * value when a row is inserted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(columnDefinition = "serial")
	private int id;
	
	private String concepto;
	private String casilla;
	private String titulo;
	private int celda;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getConcepto() {
		return concepto;
	}
	public void setConcepto(String concepto) {
		this.concepto = concepto;
	}
	public String getCasilla() {
		return casilla;
	}
	public void setCasilla(String casilla) {
		this.casilla = casilla;
	}
	public String getTitulo() {
		return titulo;
	}
	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}
	public int getCelda() {
		return celda;
	}
	public void setCelda(int celda) {
		this.celda = celda;
	}

}
