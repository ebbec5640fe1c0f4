package com.torvatix.services;

import com.torvatix.entities.CifCatalog;

import java.util.Optional;

/**
 * Contract for fetching one CifCatalog by key; empty when absent.
 */
public interface ICifCatalogService {

	Optional<CifCatalog> findByid(int id);
}
