package com.torvatix.services;

import com.torvatix.entities.ConceptosCatalog;

import java.util.Optional;

/**
 * Contract for fetching one ConceptosCatalog by key; empty when absent.
 */
public interface IConceptosCatalogService {

	Optional<ConceptosCatalog> findByid(int id);
}
