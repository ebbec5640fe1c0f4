package com.torvatix.services;

import com.torvatix.entities.EmpresasCatalog;
import com.torvatix.repositories.EmpresasCatalogRepository;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service that answers EmpresasCatalog lookups by key by delegating to the field-injected
 * repository, exposed through IEmpresasCatalogService.
 */
@Service
public class EmpresasCatalogService implements IEmpresasCatalogService {
	
	@Autowired
	private EmpresasCatalogRepository empresasCatalogRepository;

	@Override
	public Optional<EmpresasCatalog> findByid(int id) {
		return empresasCatalogRepository.findById(id);
	}

}
