/*
 * Checks that each of the four catalog services finds a saved row by id and returns an empty
 * Optional for an id with no row. Rows are written through the repositories and removed in a
 * finally block, so they are gone again even when an assertion fails.
 */
package com.torvatix;

import static org.assertj.core.api.Assertions.assertThat;

import com.torvatix.entities.CifCatalog;
import com.torvatix.entities.ConceptosCatalog;
import com.torvatix.entities.CountryCatalog;
import com.torvatix.entities.EmpresasCatalog;
import com.torvatix.repositories.CifCatalogRepository;
import com.torvatix.repositories.ConceptosCatalogRepository;
import com.torvatix.repositories.CountryCatalogRepository;
import com.torvatix.repositories.EmpresasCatalogRepository;
import com.torvatix.services.ICifCatalogService;
import com.torvatix.services.IConceptosCatalogService;
import com.torvatix.services.ICountryCatalogService;
import com.torvatix.services.IEmpresasCatalogService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CatalogServicesTest extends TorvatixBase {

	@Autowired ICifCatalogService cifService;
	@Autowired IConceptosCatalogService conceptosService;
	@Autowired ICountryCatalogService countryService;
	@Autowired IEmpresasCatalogService empresasService;
	@Autowired CifCatalogRepository cifs;
	@Autowired ConceptosCatalogRepository conceptos;
	@Autowired CountryCatalogRepository paises;
	@Autowired EmpresasCatalogRepository empresas;

	@Test
	void findByidDevuelveLaFilaGuardada() {
		CifCatalog cif = new CifCatalog();
		cif.setNombre("Cliente por id");
		ConceptosCatalog concepto = new ConceptosCatalog();
		concepto.setConcepto("Concepto por id");
		CountryCatalog pais = new CountryCatalog();
		pais.setPais("País por id");
		EmpresasCatalog empresa = new EmpresasCatalog();
		empresa.setEmpresa("Empresa por id");
		// save returns the stored entity with its generated id, so each local is replaced before
		// its id is read.
		cif = cifs.save(cif);
		concepto = conceptos.save(concepto);
		pais = paises.save(pais);
		empresa = empresas.save(empresa);
		try {
			// Each lookup is checked through the one field set above, so a different row of the
			// same table would fail the match.
			assertThat(cifService.findByid(cif.getId())).get().extracting(CifCatalog::getNombre).isEqualTo("Cliente por id");
			assertThat(conceptosService.findByid(concepto.getId())).get().extracting(ConceptosCatalog::getConcepto).isEqualTo("Concepto por id");
			assertThat(countryService.findByid(pais.getId())).get().extracting(CountryCatalog::getPais).isEqualTo("País por id");
			assertThat(empresasService.findByid(empresa.getId())).get().extracting(EmpresasCatalog::getEmpresa).isEqualTo("Empresa por id");
			// -1 stands for a missing id: serial columns start at 1, so no row can hold it.
			assertThat(cifService.findByid(-1)).isEmpty();
			assertThat(conceptosService.findByid(-1)).isEmpty();
			assertThat(countryService.findByid(-1)).isEmpty();
			assertThat(empresasService.findByid(-1)).isEmpty();
		} finally {
			cifs.delete(cif);
			conceptos.delete(concepto);
			paises.delete(pais);
			empresas.delete(empresa);
		}
	}

}
