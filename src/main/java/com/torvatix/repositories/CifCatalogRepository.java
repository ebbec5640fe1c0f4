package com.torvatix.repositories;

import com.torvatix.entities.CifCatalog;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Spring Data repository for CifCatalog rows, keyed by Integer and generated at runtime.
 */
public interface CifCatalogRepository extends JpaRepository<CifCatalog, Integer> {
	
	/**
	 * Derived query: returns every row whose nombre equals the argument, or an empty list.
	 */
	List<CifCatalog> findBynombre(String nombre);
}
