package com.torvatix.services;

import com.torvatix.entities.ConceptosCatalog;
import com.torvatix.repositories.ConceptosCatalogRepository;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service that answers ConceptosCatalog lookups by key by delegating to the field-injected
 * repository, exposed through IConceptosCatalogService.
 */
@Service
public class ConceptosCatalogService implements IConceptosCatalogService {
	
	@Autowired
	private ConceptosCatalogRepository conceptosCatalogRepository;

	@Override
	public Optional<ConceptosCatalog> findByid(int id) {
		return conceptosCatalogRepository.findById(id);
	}

}
