package com.torvatix.services;

import com.torvatix.entities.EmpresasCatalog;

import java.util.Optional;

/**
 * Contract for fetching one EmpresasCatalog by key; empty when absent.
 */
public interface IEmpresasCatalogService {

	Optional<EmpresasCatalog> findByid(int id);
}
