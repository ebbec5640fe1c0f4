package com.torvatix.repositories;

import com.torvatix.entities.EmpresasCatalog;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Spring Data repository for EmpresasCatalog rows, keyed by Integer and generated at runtime.
 */
public interface EmpresasCatalogRepository extends JpaRepository<EmpresasCatalog, Integer> {
	
	/**
	 * Derived query: returns every row whose empresa equals the argument, or an empty list.
	 */
	List<EmpresasCatalog> findByempresa(String empresa);
}
