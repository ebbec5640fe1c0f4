package com.torvatix.repositories;

import com.torvatix.entities.ConceptosCatalog;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Spring Data repository for ConceptosCatalog rows, keyed by Integer, whose implementation is
 * generated at runtime.
 */
public interface ConceptosCatalogRepository extends JpaRepository<ConceptosCatalog, Integer> {
	
	/**
	 * Derived query: returns every row whose concepto equals the argument, or an empty list.
	 */
	List<ConceptosCatalog> findByconcepto(String concepto);
}
