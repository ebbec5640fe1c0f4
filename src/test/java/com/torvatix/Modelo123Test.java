/*
 * End-to-end test of the model 123 process for one company. It hands in a sums file for account
 * 475200, an IS sums file with accounts 4730001 and 4740001, and a control workbook, then checks
 * the filled control sheet, the count, the text name and the text content.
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

class Modelo123Test extends TorvatixBase {

	@Test
	void procesoCompleto() throws IOException {
		String id = iniciar("startModelo123");
		Map<String, Object> variables = new HashMap<>();
		variables.put("INDEXSUMS", 1);
		// The -400 balance lands in row 22, next to 475200.
		variables.put("DOCUMENTSUMS_0", Modelo111Test.sumas("475200", "-400,00"));
		variables.put("NAMESUMS_0", "SS_03_2026_E04.xlsx");
		Workbook impuestos = new XSSFWorkbook();
		Sheet is = impuestos.createSheet();
		// IS balances: 4730001 has 10,00 and 4740001 has 5,00 in column 5.
		fila(is, 7, null, null, "4730001", null, null, "10,00", "0");
		fila(is, 8, null, null, "4740001", null, null, "5,00", "0");
		variables.put("INDEXSUMSIS", 1);
		variables.put("DOCUMENTSUMSIS_0", bytes(impuestos));
		variables.put("NAMESUMSIS_0", "IS_03_2026_E04.xlsx");
		variables.put("DOCUMENTCTRL_0", control());
		variables.put("NAMECTRL_0", "Control 123.xlsx");
		completar(id, variables, "descargarResultados");

		Sheet s = libro(descargar(id, "documento0")).getSheet("Modelo 123 E04");
		assertThat(celda(s, 22, 4)).isEqualTo("-400");
		// account 473 has an IS balance and a non-zero figure; 474 has the balance but only zeros; 475 no balance
		assertThat(new String[] { celda(s, 29, 4), celda(s, 30, 4), celda(s, 31, 4) }).containsExactly("SI TIENE SALDO ", "", "");
		assertThat(variable(id, "count")).isEqualTo(1);
		assertThat(variable(id, "lf_name")).isEqualTo("Mod. 123_03_2026_E04|");
		// The text holds 180.10 as 18010 and 7.33 as 733, then the month result -227.23 as N22723.
		assertThat(new String(descargar(id, "txt0"))).startsWith("<T12302026030000><AUX>")
				.contains("<T12301000>" + "ABB12345678EMPRESA CUATRO SL" + " ".repeat(43) + " ".repeat(20) + "202603"
						+ "0".repeat(15 + 17 * 3) + "00000000000018010" + "00000000000000733" + "0".repeat(17) + "00000000000N22723")
				.endsWith("</T12301000></T12302026030000>");
	}

	/** Row 16 adds up the month (-400 + 180.10 - 7.33 is -227.23000000000002 as a double), rows 29 to 33 the IS accounts, 44 to 52 the identity. */
	private static byte[] control() throws IOException {
		Workbook control = new XSSFWorkbook();
		Sheet s = plantilla(control, "Modelo 123 E04", 53, 14);
		// The formula adds row 22 (the 475200 balance) and row 13, then subtracts row 14.
		poner(s, 16, 4, "=E23+E14-E15");
		poner(s, 13, 4, 180.10);
		poner(s, 14, 4, 7.33);
		poner(s, 22, 0, "475200");
		// Column 6 holds 100 for 473 and 475 but 0 for 474; this is the non-zero figure against
		// only zeros in the assertion above.
		String[][] cuentas = { { "473", "0", "100" }, { "474", "0", "0" }, { "475", "0", "100" } };
		for (int i = 0; i < cuentas.length; i++) {
			poner(s, 29 + i, 0, cuentas[i][0]);
			poner(s, 29 + i, 5, cuentas[i][1]);
			poner(s, 29 + i, 6, cuentas[i][2]);
		}
		String[] identidad = { "B12345678", "A", "B", "B12345678", "EMPRESA CUATRO SL", "" };
		for (int i = 0; i < identidad.length; i++) {
			poner(s, 44 + i, 1, identidad[i]);
		}
		return bytes(control);
	}

}
