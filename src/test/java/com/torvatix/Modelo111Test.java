/*
 * End-to-end test of the model 111 process over HTTP. It starts an instance on the service
 * endpoint, completes the user task with books, sums, control and personnel workbooks, then
 * downloads and checks the filled control workbook, the processed book and the generated texts.
 * The catalog rows the process reads (company T01 and the concepts for casillas 02 and 03) are
 * saved first and deleted in a finally block. The static builders are reused by the 115 and 123
 * tests and by the file service test.
 */
package com.torvatix;

import static org.assertj.core.api.Assertions.assertThat;

import com.torvatix.entities.ConceptosCatalog;
import com.torvatix.entities.EmpresasCatalog;
import com.torvatix.repositories.ConceptosCatalogRepository;
import com.torvatix.repositories.EmpresasCatalogRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class Modelo111Test extends TorvatixBase {

	@Autowired
	EmpresasCatalogRepository empresas;

	@Autowired
	ConceptosCatalogRepository conceptos;

	/**
	 * Withholding book of rows from 4: groups (1 to 3 characters in column 1), lines with their
	 * code in column 18 and amounts in 21, 23, 25, 27 and 29, and the "**" total line.
	 */
	static byte[] libroRetenciones(String codigo, String base1, String ret1, String base2, String ret2, String base, String ret) throws IOException {
		// The builder does not add anything up: the "**" line carries exactly the base and ret
		// passed in, so callers must give consistent totals.
		Workbook libro = new XSSFWorkbook();
		Sheet s = libro.createSheet();
		fila(s, 0, "Sociedad");
		fila(s, 1, "Libro de retenciones");
		fila(s, 4, linea("1", 0, null));
		// The five amounts land in columns 21, 23, 25, 27 and 29 as base, base, retention, base
		// and zero.
		fila(s, 5, linea("01.03.2026", 18, codigo, base1, base1, ret1, base1, "0,00"));
		fila(s, 6, linea("2", 0, null));
		fila(s, 7, linea("02.03.2026", 18, codigo, base2, base2, ret2, base2, "0,00"));
		fila(s, 8, linea(null, 18, "**", base, base, ret, base, "0,00"));
		return bytes(libro);
	}

	private static Object[] linea(String columna1, int col, String codigo, String... importes) {
		// Width 30 fits the fifth amount at 21 + 2 * 4 = 29; a sixth amount would throw
		// ArrayIndexOutOfBoundsException.
		Object[] valores = new Object[30];
		valores[1] = columna1;
		valores[col] = codigo;
		for (int i = 0; i < importes.length; i++) {
			valores[21 + 2 * i] = importes[i];
		}
		return valores;
	}

	/** Sums file: from row 7, the account in column 2 and its amounts in columns 5 and 6. */
	static byte[] sumas(String cuenta, String importe) throws IOException {
		Workbook sumas = new XSSFWorkbook();
		// Column 5 gets "0" and column 6 the balance; March's -150,00 shows up as -150 in the
		// 475101 row of the control sheet.
		fila(sumas.createSheet(), 7, null, null, cuenta, null, null, "0", importe);
		return bytes(sumas);
	}

	@Test
	void procesoCompleto() throws IOException {
		// All saved rows go into one list, so the finally block can delete each one by its type.
		List<Object> filas = new ArrayList<>();
		EmpresasCatalog empresa = new EmpresasCatalog();
		empresa.setEmpresa("T01");
		empresa.setNif("B12345678");
		filas.add(empresas.save(empresa));
		// Both concepts use the personnel row's concept text; cells 6 and 7 are the personnel
		// columns holding 2.000,00 and 300,00, which become casillas 02 and 03.
		filas.add(conceptos.save(concepto("02", 6)));
		filas.add(conceptos.save(concepto("03", 7)));
		try {
			String id = iniciarPorEndpoint();
			Map<String, Object> variables = new HashMap<>();
			// handed in in the reverse of the keys' map order; the company code holds a "T"; the May
			// book is not a workbook, so it is skipped and gets no text
			variables.put("INDEX", 3);
			// Quarter book: two lines of 100 with 15 withheld, totals 200 and 30.
			variables.put("DOCUMENT_0", libroRetenciones("RP", "100,00", "15,00", "100,00", "15,00", "200,00", "30,00"));
			variables.put("NAME_0", "LF_1T_2026_T01.xlsx");
			// March book: bases 1,000 and 500 with 150 and 35.33 withheld, totals 1,500 and
			// 185.33, which become casillas 08 and 09.
			variables.put("DOCUMENT_1", libroRetenciones("RP", "1.000,00", "150,00", "500,00", "35,33", "1.500,00", "185,33"));
			variables.put("NAME_1", "LF_03_2026_T01.xlsx");
			variables.put("DOCUMENT_2", "no es un libro".getBytes());
			variables.put("NAME_2", "LF_05_2026_T01.xlsx");
			variables.put("INDEXSUMS", 3);
			variables.put("DOCUMENTSUMS_0", sumas("475101", "-150,00"));
			variables.put("NAMESUMS_0", "SS_03_2026_T01.xlsx");
			variables.put("DOCUMENTSUMS_1", sumas("475101", "-30,00"));
			variables.put("NAMESUMS_1", "SS_1T_2026_T01.xlsx");
			variables.put("DOCUMENTSUMS_2", sumas("475101", "0"));
			variables.put("NAMESUMS_2", "SS_05_2026_T01.xlsx");
			variables.put("DOCUMENTCTRL_0", control());
			variables.put("NAMECTRL_0", "Control 111.xlsx");
			variables.put("DOCUMENTPERSONAL_0", personal());
			variables.put("NAMEPERSONAL_0", "Personal.xlsx");
			completar(id, variables, "descargarResultados");

			// Casillas 01 to 09 sit in rows 8 to 16 and months start at column 2, so row 9 column
			// 4 is casilla 02 for March.
			Sheet s = libro(descargar(id, "documento0")).getSheet("Modelo 111 T01");
			// casillas 02 and 03 from the personnel file, 07 to 09 from the book, 475101 from the sums
			assertThat(new String[] { celda(s, 9, 4), celda(s, 10, 4), celda(s, 14, 4), celda(s, 15, 4), celda(s, 16, 4), celda(s, 19, 4) })
					.containsExactly("2000", "300", "2", "1500", "185.33", "-150");
			// The February cell of casilla 02 is expected to stay empty, since only March has
			// personnel figures.
			assertThat(celda(s, 9, 3)).isEmpty();
			// Each text name is followed by a bar: March comes before the quarter, and the May
			// book adds nothing.
			assertThat(variable(id, "lf_name")).isEqualTo("Mod. 111_03_2026_T01|Mod. 111_1T_2026_T01|");
			assertThat(libro(descargar(id, "lf0")).getSheetAt(0).getSheetName()).isEqualTo("Mod. Procesado");
			// There is no third text, so the engine REST API answers 404 for txt2.
			assertThat(rest.getForEntity("/engine-rest/process-instance/" + id + "/variables/txt2", String.class).getStatusCodeValue()).isEqualTo(404);
			// The quarter text shows casilla 07 as 2 lines with 200 of base.
			assertThat(texto(id, 2, "Mod. 111_1T_2026_T01.txt")).startsWith("<T111020261T0000><AUX>").contains("00000000002" + "00000000000000200");
			String txt = texto(id, 2, "Mod. 111_03_2026_T01.txt");
			// The name loses its dots (S.L. becomes SL) and is padded to 60 characters: 14 plus 46
			// blanks. Decimal points are dropped, so 185.33 becomes 18533, while 1500 stays 1500.
			assertThat(txt).startsWith("<T11102026030000><AUX>").endsWith("</T11101000></T11102026030000>")
					.contains("<T11101000> IB12345678" + "EMPRESA-UNO SL" + " ".repeat(46) + " ".repeat(20) + "202603"
							+ "00000000" + "00000000000002000" + "00000000000000300")
					.contains("00000000002" + "00000000000001500" + "00000000000018533")
					// 300 + 185.33 is 485.33000000000004 as a double
					.contains("00000000000048533" + "0".repeat(17) + "00000000000048533");
		} finally {
			for (Object fila : filas) {
				if (fila instanceof EmpresasCatalog) {
					empresas.delete((EmpresasCatalog) fila);
				} else {
					conceptos.delete((ConceptosCatalog) fila);
				}
			}
		}
	}

	/**
	 * removeAll compares the instance maps by content, so after the POST only the new instance is
	 * left in the list.
	 */
	private String iniciarPorEndpoint() {
		List<?> antes = rest.getForObject("/engine-rest/process-instance?businessKey=startModelo111", List.class);
		rest.postForEntity("/torvatix/v1.0/111/startProcess", List.of(), String.class);
		List<?> despues = rest.getForObject("/engine-rest/process-instance?businessKey=startModelo111", List.class);
		despues.removeAll(antes);
		return (String) ((Map<?, ?>) despues.get(0)).get("id");
	}

	private static ConceptosCatalog concepto(String casilla, int celda) {
		// celda is the index of the personnel-row column that the concept's casilla takes its
		// figure from.
		ConceptosCatalog concepto = new ConceptosCatalog();
		concepto.setConcepto("Rendimientos del trabajo dinerarios");
		concepto.setCasilla(casilla);
		concepto.setTitulo("Casilla " + casilla);
		concepto.setCelda(celda);
		return concepto;
	}

	/** Month sheets; in March's, from row 5, the NIF in column 1, the concept in 5 and its figures after it, then a blank row. */
	private static byte[] personal() throws IOException {
		Workbook personal = new XSSFWorkbook();
		personal.createSheet("Enero");
		personal.createSheet("Febrero");
		Sheet marzo = personal.createSheet("Marzo");
		fila(marzo, 5, null, "B12345678", null, null, null, "Rendimientos del trabajo dinerarios", "2.000,00", "300,00");
		fila(marzo, 7, null, "Total");
		return bytes(personal);
	}

	/** Sheet of company T01: casillas 01 to 09 in column 1 of rows 8 to 16, months from column 2. */
	private static byte[] control() throws IOException {
		Workbook control = new XSSFWorkbook();
		// Rows 47 to 55 of the identity block fit in the 56-row template.
		Sheet s = plantilla(control, "Modelo 111 T01", 56, 14);
		for (int i = 1; i <= 9; i++) {
			poner(s, 7 + i, 1, "0" + i);
		}
		// Row 17 adds row 10 (casilla 03) and row 16 (casilla 09): for March, 300 + 185.33, the
		// 485.33 found in the text.
		poner(s, 17, 2, "=C11+C17");
		poner(s, 17, 4, "=E11+E17");
		poner(s, 18, 2, "SAP");
		poner(s, 19, 0, "475101");
		poner(s, 20, 0, "Total");
		// The name is stored with dots here; the text expects it without them.
		String[] identidad = { "B12345678", "I", "B12345678", "EMPRESA-UNO S.L.", "", "N", "", "", "" };
		for (int i = 0; i < identidad.length; i++) {
			poner(s, 47 + i, 1, identidad[i]);
		}
		return bytes(control);
	}

}
