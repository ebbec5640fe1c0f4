package com.torvatix.services;

import com.torvatix.entities.CifCatalog;
import com.torvatix.repositories.CifCatalogRepository;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service that looks up CifCatalog rows by key through the injected repository and exposes
 * them through ICifCatalogService.
 */
@Service
public class CifCatalogService implements ICifCatalogService {
	
	@Autowired
	private CifCatalogRepository cifCatalogRepository;

	@Override
	public Optional<CifCatalog> findByid(int id) {
		return cifCatalogRepository.findById(id);
	}

}
