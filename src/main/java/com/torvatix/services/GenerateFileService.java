package com.torvatix.services;

import com.torvatix.repositories.CifCatalogRepository;
import com.torvatix.repositories.ConceptosCatalogRepository;
import com.torvatix.repositories.CountryCatalogRepository;
import com.torvatix.repositories.ViesClientRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A Spring-managed singleton; built with new, its repository fields stay null.
 */
@Service
public class GenerateFileService {
    private static final Logger LOGGER = LoggerFactory.getLogger(GenerateFileService.class);

    /**
     * These fields are package-private, so code in the same package can assign them directly.
     */
    @Autowired
    ViesClientRepository viesClientRepository;

    @Autowired
    CountryCatalogRepository countryCatalog;

    @Autowired
    CifCatalogRepository cifCatalog;

    @Autowired
    ConceptosCatalogRepository conceptosCatalog;

}
