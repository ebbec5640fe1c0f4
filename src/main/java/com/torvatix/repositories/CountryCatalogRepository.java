package com.torvatix.repositories;

import com.torvatix.entities.CountryCatalog;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Spring Data repository for CountryCatalog rows, keyed by Integer and generated at runtime.
 */
public interface CountryCatalogRepository extends JpaRepository<CountryCatalog, Integer> {
	
	/**
	 * Derived query: returns every row whose pais equals the argument, or an empty list.
	 */
	List<CountryCatalog> findBypais(String pais);
}
