/*
 * Runs the 303 process end to end over HTTP. Each test starts an instance at the
 * /torvatix/v1.0/303/startProcess endpoint, completes its first task with spreadsheets built here
 * in memory, then downloads the workbooks and variables the instance leaves behind and checks
 * them. The LFR and LFE books, the sums-and-balances sheet and the control sheet come from
 * libroLfr, libroLfe, ficherosComunes and control, so every expected figure in the assertions
 * traces back to those rows. Country and CIF catalog rows are saved before each test and deleted
 * after it through the shared filas list, and one ViesStub server on port 8089 serves the whole
 * class.
 */
package com.torvatix;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;
import com.torvatix.entities.CifCatalog;
import com.torvatix.entities.CountryCatalog;
import com.torvatix.repositories.CifCatalogRepository;
import com.torvatix.repositories.CountryCatalogRepository;
import com.torvatix.repositories.ViesClientRepository;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

import vies.ViesStub;

/**
 * The 303 job with the VIES stand-in of stubs/vies on the port that vies.url names. Its registry
 * lists DE 123456789 and FR 12345678901.
 */
class Modelo303Test extends TorvatixBase {

	/**
	 * Stays null when the port was already bound in iniciarVies, so pararVies stops only a server
	 * this class created.
	 */
	static HttpServer vies;

	@Autowired
	ViesClientRepository viesClient;

	@Autowired
	CountryCatalogRepository paises;

	@Autowired
	CifCatalogRepository cifs;

	/**
	 * JUnit 5 makes a new instance for each test by default, so this list starts empty each time
	 * and holds only the rows saved by that test's catalogos.
	 */
	List<Object> filas = new ArrayList<>();

	@BeforeAll
	static void iniciarVies() throws IOException {
		try {
			// The basedir system property must be set, since Paths.get throws a
			// NullPointerException on a null first part; the registry path is resolved against it
			// rather than the working directory.
			vies = ViesStub.start(8089, Paths.get(System.getProperty("basedir"), "stubs/vies/registry.txt"));
		} catch (BindException e) {
			// the stand-in is already running from the README's command
		}
	}

	@AfterAll
	static void pararVies() {
		if (vies != null) {
			// A delay of 0 stops the server at once, without waiting for open exchanges to finish.
			vies.stop(0);
		}
	}

	@BeforeEach
	void catalogos() {
		// These are the country names written in column 16 of the LFR and LFE rows.
		filas.add(paises.save(pais("Alemania", "DE")));
		filas.add(paises.save(pais("Francia", "FR")));
		filas.add(paises.save(pais("Italia", "IT")));
		// This entry is what gives the IT99999999999 supplier the catalog CIF IT01234567890 and
		// its name in the results, while DE999999999, with no entry, gets the not-found text.
		CifCatalog cif = new CifCatalog();
		cif.setNombre("Proveedor Catalogo, S.L.");
		cif.setPais("IT");
		cif.setCif("IT01234567890");
		filas.add(cifs.save(cif));
	}

	@AfterEach
	void borrarCatalogos() {
		// Anything that is not a CountryCatalog is cast to CifCatalog, which holds only because
		// catalogos adds just those two types.
		for (Object fila : filas) {
			if (fila instanceof CountryCatalog) {
				paises.delete((CountryCatalog) fila);
			} else {
				cifs.delete((CifCatalog) fila);
			}
		}
	}

	@Test
	void getValidationPreguntaAlStandIn() {
		// One number in the registry and one not, so both values of the valid flag come back
		// through the client.
		assertThat(viesClient.getValidation("DE", "123456789").isValid()).isTrue();
		assertThat(viesClient.getValidation("DE", "999999999").isValid()).isFalse();
	}

	@Test
	void procesoCompletoConEstadosVies() throws IOException {
		String id = procesarLibros();

		comprobarControl(libro(descargar(id, "documento0")));
		// Two processed books, named in lf_name with a trailing "|" after each, and stored as lf0
		// for the LFR and lf1 for the LFE.
		assertThat(variable(id, "count")).isEqualTo(2);
		assertThat(variable(id, "lf_name")).isEqualTo("MOD_03_LFR_0003.xlsx|MOD_03_LFE_0003.xlsx|");
		Sheet lfr = libro(descargar(id, "lf0")).getSheetAt(0);
		// estado joins columns 8 to 10, so "||CONSTA" is an empty catalog CIF and name with status
		// CONSTA.
		assertThat(estado(lfr, "DE123456789")).isEqualTo("||CONSTA");
		Sheet lfe = libro(descargar(id, "lf1")).getSheetAt(0);
		assertThat(estado(lfe, "FR12345678901")).isEqualTo("||CONSTA");
		// the D1 subtotal of the LFE book is repeated in columns 11 to 13 of the row below it
		String d1 = null;
		// The search starts at row 8, past the eight header rows libro writes, and matches
		// -800,00, which is -500,00 + -300,00 from the two D1 suppliers; with no break, the last
		// matching row wins, and with no match d1 stays null.
		for (int row = 8; row <= lfe.getLastRowNum(); row++) {
			if (celda(lfe, row, 11).equals("-800,00")) {
				d1 = celda(lfe, row, 12) + "|" + celda(lfe, row, 13);
			}
		}
		assertThat(d1).isEqualTo("0,00|-800,00");
		// The Italian supplier is resolved through the CIF catalog; DE999999999 is neither in the
		// catalog nor in the registry, hence the not-found text and NO CONSTA.
		assertThat(estado(lfe, "IT99999999999")).isEqualTo("IT01234567890|Proveedor Catalogo, S.L.|CONSTA");
		assertThat(estado(lfe, "DE999999999")).isEqualTo("NO SE ENCONTRÓ EN CATÁLOGO||NO CONSTA");

		assertThat(variable(id, "count349")).isEqualTo(1);
		assertThat(variable(id, "lf_349_name")).isEqualTo("MOD_03_Modelo 349_0003.xlsx|");
		Sheet m349 = libro(descargar(id, "lf3490")).getSheet("349");
		// The fields are order number, type, NIF, catalog CIF, catalog name, status and amount;
		// the negative LFE bases appear as positive amounts, for example -2.800,00 as 2800.
		assertThat(linea349(m349, "Proveedor Bienes")).isEqualTo("1|A|DE123456789|||CONSTA|2800");
		assertThat(linea349(m349, "Proveedor Catalogo")).isEqualTo("2|I|IT99999999999|IT01234567890|Proveedor Catalogo, S.L.|CONSTA|300");
		assertThat(linea349(m349, "Proveedor Registrado")).isEqualTo("3|I|FR12345678901|||CONSTA|500");
		// the first ZX client, after the ZX subtotal record, takes the next number
		assertThat(linea349(m349, "Servicio Sin Registro")).isEqualTo("4|S|DE999999999|NO SE ENCONTRÓ EN CATÁLOGO||NO CONSTA|200");
		// Four lines, and 2800 + 300 + 500 + 200 = 3800.
		assertThat(total349(m349)).isEqualTo("4|3800");
	}

	@Test
	void actualizacionConLibrosYaProcesados() throws IOException {
		// The first run supplies the processed lf0 and lf1 books that this second instance
		// receives as already processed input.
		String primero = procesarLibros();

		String id = iniciarPorEndpoint();
		Map<String, Object> variables = new HashMap<>();
		// INDEX 0 sends no raw books, and INDEXP 2 sends the two DOCUMENTP_i/NAMEP_i pairs.
		variables.put("INDEX", 0);
		variables.put("INDEXP", 2);
		variables.put("DOCUMENTP_0", descargar(primero, "lf0"));
		variables.put("NAMEP_0", "MOD_03_LFR_0003_PROCESADO.xlsx");
		variables.put("DOCUMENTP_1", descargar(primero, "lf1"));
		variables.put("NAMEP_1", "MOD_03_LFE_0003_PROCESADO.xlsx");
		ficherosComunes(variables);
		completar(id, variables, "descargarResultados");

		comprobarControl(libro(descargar(id, "documento0")));
		assertThat(variable(id, "count")).isEqualTo(2);
		Sheet m349 = libro(descargar(id, "lf3490")).getSheet("349");
		// Fed from a processed book, the Italian line keeps its NIF and status but has an empty
		// catalog CIF and name, while the totals are unchanged.
		assertThat(linea349(m349, "Proveedor Catalogo")).isEqualTo("2|I|IT99999999999|||CONSTA|300");
		assertThat(linea349(m349, "Servicio Sin Registro")).isEqualTo("4|S|DE999999999|NO SE ENCONTRÓ EN CATÁLOGO||NO CONSTA|200");
		assertThat(total349(m349)).isEqualTo("4|3800");
		// The -100,00 and 100,00 entries for this NIF cancel, and no 349 line is expected for
		// them.
		assertThat(linea349(m349, "Zeta Anulado")).isNull();
	}

	/** A control file that is not a workbook fails the task with its own error, and nothing is published. */
	@Test
	void controlIlegibleFallaLaTarea() throws IOException {
		String id = iniciarPorEndpoint();
		Map<String, Object> variables = variablesLibros();
		// Replaces the valid control workbook that ficherosComunes put under the same name.
		variables.put("DOCUMENTCTRL_0", "no es un libro".getBytes());
		ResponseEntity<String> respuesta = enviar(id, variables);
		assertThat(respuesta.getStatusCodeValue()).isEqualTo(500);
		// This is the message Apache POI gives when bytes match neither the old binary format nor
		// the XML format.
		assertThat(respuesta.getBody()).contains("neither an OLE2 stream, nor an OOXML stream");
		assertThat(rest.getForEntity("/engine-rest/process-instance/" + id + "/variables/documento0", String.class).getStatusCodeValue()).isEqualTo(404);
	}

	/** Starts a 303 process at its endpoint and completes its first task with the LFR/LFE pair. */
	private String procesarLibros() throws IOException {
		String id = iniciarPorEndpoint();
		// completar also asserts the 204 answer and that the instance then waits at
		// descargarResultados.
		completar(id, variablesLibros(), "descargarResultados");
		return id;
	}

	private Map<String, Object> variablesLibros() throws IOException {
		Map<String, Object> variables = new HashMap<>();
		// INDEX is the number of DOCUMENT_i/NAME_i pairs that follow.
		variables.put("INDEX", 2);
		variables.put("DOCUMENT_0", libroLfr());
		variables.put("NAME_0", "MOD_03_LFR_0003.xlsx");
		variables.put("DOCUMENT_1", libroLfe());
		variables.put("NAME_1", "MOD_03_LFE_0003.xlsx");
		ficherosComunes(variables);
		return variables;
	}

	private String iniciarPorEndpoint() {
		// The new instance is found by comparing the instance lists before and after the POST;
		// get(0) throws if none appeared.
		List<String> antes = instancias();
		rest.postForEntity("/torvatix/v1.0/303/startProcess", List.of(), String.class);
		List<String> nuevas = instancias();
		nuevas.removeAll(antes);
		return nuevas.get(0);
	}

	private List<String> instancias() {
		List<String> ids = new ArrayList<>();
		// Only instances whose business key is startModelo303 are listed.
		for (Object instancia : rest.getForObject("/engine-rest/process-instance?businessKey=startModelo303", List.class)) {
			ids.add((String) ((Map<?, ?>) instancia).get("id"));
		}
		return ids;
	}

	private void ficherosComunes(Map<String, Object> variables) throws IOException {
		Workbook sumas = new XSSFWorkbook();
		Sheet s = sumas.createSheet();
		// Row 7 puts 150,50 and 49,50 for account 472000 in columns 5 and 6; comprobarControl
		// expects their sum, 200, on the control sheet's 472000 row.
		fila(s, 7, null, null, "472000", null, null, "150,50", "49,50");
		variables.put("INDEXSUMS", 1);
		variables.put("DOCUMENTSUMS_0", bytes(sumas));
		variables.put("NAMESUMS_0", "MOD_03_Sumas y Saldos IMPTOS_0003.xlsx");
		variables.put("DOCUMENTCTRL_0", control());
		variables.put("NAMECTRL_0", "Control 303.xlsx");
	}

	/** Columns: 3 date, 6 reference, 7 NIF, 9 name, 10 base, 11 VAT, 12 gross, 13 code, 14 rate, 16 country. */
	private static Object[] apunte(String nif, String nombre, String base, String iva, String codigo, String tipo, String pais) {
		// The base is written to both column 10 and column 12, so gross equals base; column 17 is
		// "F-" plus the NIF.
		return new Object[] { "1", "", "", "15/03/2026", "15/03/2026", "31/03/2026", "R" + nif, nif, "4300", nombre, base, iva, base,
				codigo, tipo, "Descripción", pais, "F-" + nif };
	}

	private static Object[] subtotal(String base, String iva, String codigo, String tipo) {
		// Column 7 is blank, so estado and the D1 loop never match a subtotal by NIF.
		return new Object[] { null, null, null, null, null, null, null, null, null, null, base, iva, base, codigo, tipo, null, null, null };
	}

	private static byte[] libro(Object[]... filas) throws IOException {
		Workbook libro = new XSSFWorkbook();
		Sheet s = libro.createSheet();
		// Rows 0 to 7 are headers and data starts at row 8, which is where estado and the D1 loop
		// begin.
		for (int i = 0; i < 8; i++) {
			fila(s, i, "Cabecera " + i);
		}
		for (int i = 0; i < filas.length; i++) {
			fila(s, 8 + i, filas[i]);
		}
		return bytes(libro);
	}

	/** The A1 rate is written "21,0" and left blank on its subtotal; 51 exempt lines each have their own description. */
	static byte[] libroLfr() throws IOException {
		// The D1 client's 1.000,00 becomes 1000 on control row 12, and the A1 2.000,00 and 420,00
		// become 2000 and 420 on rows 9 and 10.
		List<Object[]> filas = new ArrayList<>(List.of(apunte("DE123456789", "Cliente Registrado", "1.000,00", "0,00", "D1", "0", "Alemania"),
				subtotal("1.000,00", "0,00", "D1", "0"),
				apunte("B11111111", "Cliente Nacional", "2.000,00", "420,00", "A1", "21,0", "España"),
				subtotal("2.000,00", "420,00", "A1", null)));
		for (int i = 0; i < 51; i++) {
			// The NIFs run from B20000000 to B200000050, so they are not all the same length.
			Object[] exento = apunte("B2000000" + i, "Exento " + i, "10,00", "0,00", "S0", "0", "España");
			// Column 15 would otherwise hold the same "Descripción" text on every row.
			exento[15] = "Exento " + i;
			filas.add(exento);
		}
		return libro(filas.toArray(new Object[0][]));
	}

	static byte[] libroLfe() throws IOException {
		// The D1 bases add up to -800 on control row 11, C4 gives -2800 on row 14, and the ZX
		// lines give -200 on row 13, since -200 - 100 + 100 = -200.
		return libro(apunte("FR12345678901", "Proveedor Registrado", "-500,00", "0,00", "D1", "0", "Francia"),
				apunte("IT99999999999", "Proveedor Catalogo", "-300,00", "0,00", "D1", "0", "Italia"),
				subtotal("-800,00", "0,00", "D1", "0"),
				apunte("DE123456789", "Proveedor Bienes", "-2.800,00", "0,00", "C4", "0", "Alemania"),
				subtotal("-2.800,00", "0,00", "C4", "0"),
				apunte("DE999999999", "Servicio Sin Registro", "-200,00", "0,00", "ZX", "0", "Alemania"),
				apunte("DE555555555", "Zeta Anulado", "-100,00", "0,00", "ZX", "0", "Alemania"),
				apunte("DE555555555", "Zeta Anulado", "100,00", "0,00", "ZX", "0", "Alemania"),
				subtotal("-200,00", "0,00", "ZX", "0"));
	}

	/** Sheet of company 0003: label, formula, casilla, SAP marker, then the months from column 4; the C4 row has no month cells. */
	static byte[] control() throws IOException {
		Workbook control = new XSSFWorkbook();
		Sheet s = control.createSheet("Empresa 0003");
		// Each array is copied from column 1, so the label goes in column 1, the formula in 2, the
		// casilla in 3 and the SAP marker in 4; sheet rows run from 9 to 17.
		String[][] filas = { { "Base imponible 21%", "A1", "01" }, { "Cuota 21%", "A1", "03" }, { "Adquisiciones intracomunitarias", "D1", "10" },
				{ "Entregas intracomunitarias", "D1", "59" }, { "Servicios intracomunitarios", "ZX", "60" }, { "Adquisiciones C4", "C4", "36" },
				{ "Sumas y saldos", "", "", "SAP" },
				{ "472000" }, { "477000" } };
		for (int i = 0; i < filas.length; i++) {
			Object[] valores = new Object[16];
			System.arraycopy(filas[i], 0, valores, 1, filas[i].length);
			fila(s, 9 + i, valores);
			// Blank cells are created in columns 5 to 15 on every row except i == 5, the C4 row at
			// sheet row 14, which still receives -2800 in column 6.
			for (int mes = 5; mes < 16 && i != 5; mes++) {
				s.getRow(9 + i).createCell(mes);
			}
		}
		return bytes(control);
	}

	private void comprobarControl(Workbook control) {
		Sheet s = control.getSheet("Empresa 0003");
		// Rows 9 to 14 follow the control() order (A1 base, A1 quota, D1 10, D1 59, ZX, C4), and
		// rows 16 and 17 are 472000 and 477000; only column 6 is filled, and 477000 has no sums
		// row, so it stays empty.
		assertThat(celda(s, 9, 6)).isEqualTo("2000");
		assertThat(celda(s, 10, 6)).isEqualTo("420");
		assertThat(celda(s, 11, 6)).isEqualTo("-800");
		assertThat(celda(s, 12, 6)).isEqualTo("1000");
		assertThat(celda(s, 13, 6)).isEqualTo("-200");
		assertThat(celda(s, 14, 6)).isEqualTo("-2800");
		assertThat(celda(s, 16, 6)).isEqualTo("200");
		assertThat(celda(s, 17, 6)).isEqualTo("");
		assertThat(celda(s, 9, 5)).isEqualTo("");
	}

	/** Columns 8 to 10 of the processed book's row with that NIF: catalog CIF, catalog name, status. */
	private String estado(Sheet s, String nif) {
		// Returns the first row whose column 7 holds the NIF, or null when no row matches.
		for (int row = 8; row <= s.getLastRowNum(); row++) {
			if (celda(s, row, 7).equals(nif)) {
				return celda(s, row, 8) + "|" + celda(s, row, 9) + "|" + celda(s, row, 10);
			}
		}
		return null;
	}

	private String linea349(Sheet s, String nombre) {
		// The 349 sheet is searched from row 4 by the name in column 12; the first match is
		// returned, or null when none matches.
		for (int row = 4; row <= s.getLastRowNum(); row++) {
			if (celda(s, row, 12).equals(nombre)) {
				return celda(s, row, 1) + "|" + celda(s, row, 2) + "|" + celda(s, row, 7) + "|" + celda(s, row, 8) + "|" + celda(s, row, 9) + "|" + celda(s, row, 10)
						+ "|" + celda(s, row, 13);
			}
		}
		return null;
	}

	private String total349(Sheet s) {
		for (int row = 4; row <= s.getLastRowNum(); row++) {
			if (celda(s, row, 12).equals("TOTAL MODELO 349")) {
				// Column 2 holds the line count and column 13 the total amount.
				return celda(s, row, 2) + "|" + celda(s, row, 13);
			}
		}
		return null;
	}

	private static CountryCatalog pais(String nombre, String siglas) {
		CountryCatalog pais = new CountryCatalog();
		pais.setPais(nombre);
		pais.setSiglas(siglas);
		return pais;
	}

}
