package com.torvatix.services;

import com.torvatix.entities.CountryCatalog;

import java.util.Optional;

/**
 * Contract for fetching one CountryCatalog by key; empty when absent.
 */
public interface ICountryCatalogService {

	Optional<CountryCatalog> findByid(int id);
}
