package com.torvatix.services;

import com.torvatix.entities.CountryCatalog;
import com.torvatix.repositories.CountryCatalogRepository;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service that answers CountryCatalog lookups by key by delegating to the field-injected
 * repository, exposed through ICountryCatalogService.
 */
@Service
public class CountryCatalogService implements ICountryCatalogService {

	@Autowired
	private CountryCatalogRepository countryCatalogRepository;

	@Override
	public Optional<CountryCatalog> findByid(int id) {
		return countryCatalogRepository.findById(id);
	}

}
