/*
 * End-to-end test of the model 115 process with two companies in one control workbook. It starts
 * the process, hands in withholding books, sums and the control file under indexed keys, then
 * checks the filled sheets, the count, the two texts and the processed book's file name. E07 has a
 * book that is not a workbook and March sums but no control sheet, and only two texts are
 * expected.
 */
package com.torvatix;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class Modelo115Test extends TorvatixBase {

	/**
	 * Company T02 hands in its March book and sums; company E05 only its first-quarter sums, so
	 * its quarter column gets zeros. E05's key comes first in the map, ahead of T02's book. E07's
	 * book is not a workbook, so its key is skipped.
	 */
	@Test
	void procesoCompletoConMesYTrimestre() throws IOException {
		String id = iniciar("startModelo115");
		Map<String, Object> variables = new HashMap<>();
		variables.put("INDEX", 2);
		// March book for T02 with code RL: lines of 1,000/218.76 and 500/95, totals 1,500 and
		// 313.76.
		variables.put("DOCUMENT_0", Modelo111Test.libroRetenciones("RL", "1.000,00", "218,76", "500,00", "95,00", "1.500,00", "313,76"));
		variables.put("NAME_0", "LF_03_2026_T02.xlsx");
		variables.put("DOCUMENT_1", "no es un libro".getBytes());
		variables.put("NAME_1", "LF_03_2026_E07.xlsx");
		variables.put("INDEXSUMS", 3);
		// Balances of account 475103: -285 for T02 in March, -50 for E05's quarter and -10 for
		// E07.
		variables.put("DOCUMENTSUMS_0", Modelo111Test.sumas("475103", "-285,00"));
		variables.put("NAMESUMS_0", "SS_03_2026_T02.xlsx");
		variables.put("DOCUMENTSUMS_1", Modelo111Test.sumas("475103", "-50,00"));
		variables.put("NAMESUMS_1", "SS_1T_2026_E05.xlsx");
		variables.put("DOCUMENTSUMS_2", Modelo111Test.sumas("475103", "-10,00"));
		variables.put("NAMESUMS_2", "SS_03_2026_E07.xlsx");
		Workbook control = new XSSFWorkbook();
		hoja(control, "Modelo 115 T02", "EMPRESA DOS SL");
		hoja(control, "Modelo 115 E05", "EMPRESA CINCO SL");
		// The 0.10 in row 12 is subtracted by the row 13 formula, giving 313.66 in the text.
		poner(control.getSheet("Modelo 115 T02"), 12, 4, 0.10);
		variables.put("DOCUMENTCTRL_0", bytes(control));
		variables.put("NAMECTRL_0", "Control 115.xlsx");
		completar(id, variables, "descargarResultados");

		Workbook resultado = libro(descargar(id, "documento0"));
		Sheet e02 = resultado.getSheet("Modelo 115 T02");
		// Expected March cells: 2 lines, base 1500, 313.76 withheld and the -285 balance in row
		// 19.
		assertThat(new String[] { celda(e02, 9, 4), celda(e02, 10, 4), celda(e02, 11, 4), celda(e02, 19, 4) })
				.containsExactly("2", "1500", "313.76", "-285");
		Sheet e05 = resultado.getSheet("Modelo 115 E05");
		// E05's quarter figures sit in column 2 with zeros and -50 from its sums, and its March
		// cell stays empty.
		assertThat(new String[] { celda(e05, 9, 2), celda(e05, 10, 2), celda(e05, 11, 2), celda(e05, 19, 2), celda(e05, 9, 4) })
				.containsExactly("0", "0", "0", "-50", "");
		assertThat(variable(id, "count")).isEqualTo(2);
		// The text holds 2 as 15 digits, then 1500, 313.76 as 31376, 0.10 as 10 and 313.66 as
		// 31366, each padded to 17 digits.
		assertThat(texto(id, 2, "Mod. 115_03_2026_T02.txt")).startsWith("<T11502026030000><AUX>")
				.contains("<T11501000>" + "ABB12345678EMPRESA DOS SL" + " ".repeat(46) + " ".repeat(20) + "202603"
						+ "000000000000002" + "00000000000001500" + "00000000000031376" + "00000000000000010" + "00000000000031366")
				.endsWith("</T11501000></T11502026030000>");
		assertThat(texto(id, 2, "Mod. 115_1T_2026_E05.txt")).startsWith("<T115020261T0000>")
				.contains("EMPRESA CINCO SL" + " ".repeat(44) + " ".repeat(20) + "20261T" + "0".repeat(15 + 17 * 4));
		assertThat(libro(descargar(id, "lf0")).getSheetAt(0).getSheetName()).isEqualTo("Mod. Procesado");
		// The engine keeps the file name in valueInfo: the text name with _PROCESADO.xlsx added.
		assertThat(((Map<?, ?>) rest.getForObject("/engine-rest/process-instance/" + id + "/variables/lf0", Map.class).get("valueInfo")).get("filename"))
				.isEqualTo("Mod. 115_03_2026_T02_PROCESADO.xlsx");
	}

	/** Rows 9 to 13 hold the month figures (13 takes 12 from the withholdings; 313.76 - 0.10 is 313.65999999999997 as a double), 19 the sums account, 25 to 33 the identity. */
	private static void hoja(Workbook control, String nombre, String razonSocial) {
		Sheet s = plantilla(control, nombre, 34, 14);
		for (int col = 2; col < 14; col++) {
			// Char arithmetic gives each month column its letter: for column 4, 'A' + 4 is 'E', so
			// the formula is =E12-E13.
			poner(s, 13, col, "=" + (char) ('A' + col) + "12-" + (char) ('A' + col) + "13");
		}
		poner(s, 19, 0, "475103");
		// Identity rows 25 to 30 hold the NIF, two letters, the NIF again, the company name and an
		// empty field.
		String[] identidad = { "B12345678", "A", "B", "B12345678", razonSocial, "" };
		for (int i = 0; i < identidad.length; i++) {
			poner(s, 25 + i, 1, identidad[i]);
		}
	}

}
