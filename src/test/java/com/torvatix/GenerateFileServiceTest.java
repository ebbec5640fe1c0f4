/*
 * Tests GenerateFileService by calling it directly, without the process engine: amount parsing,
 * the 347 workbook built from files on disk, the 111 summary from a withholding book, and the 349
 * fixed-width text. Workbooks are built in memory with the inherited helpers and then either
 * written to disk or passed as objects. Results are read back cell by cell and compared as joined
 * strings, so one assertion checks a whole row.
 */
package com.torvatix;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.torvatix.model.RFiles;
import com.torvatix.services.GenerateFileService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class GenerateFileServiceTest extends TorvatixBase {

	@Autowired
	GenerateFileService fileService;

	@Test
	void getDoubleLeeLasFormasDeLosLibros() {
		// Covers both separator conventions for the same 1234.56, a lone comma as decimal mark, a
		// sign and a whole number; blank and null input must come back as 0.0 instead of throwing.
		assertThat(fileService.getDouble("1.234,56")).isEqualTo(1234.56);
		assertThat(fileService.getDouble("1,234.56")).isEqualTo(1234.56);
		assertThat(fileService.getDouble("12,5")).isEqualTo(12.5);
		assertThat(fileService.getDouble("-12.5")).isEqualTo(-12.5);
		assertThat(fileService.getDouble("1500")).isEqualTo(1500.0);
		assertThat(fileService.getDouble(" ")).isEqualTo(0.0);
		assertThat(fileService.getDouble(null)).isEqualTo(0.0);
	}

	/**
	 * The working directory of the test run is target/wd, so the call reads and writes under
	 * target/347 and target/111.
	 */
	@Test
	void generateFile347AgrupaPorClienteYTrimestre() throws IOException {
		// Input book: title rows 0 and 1, the exercise label in row 4 column 2, and invoice rows
		// from row 7 with the date in column 4, NIF in 7, name in 9, amount in 12, type code in
		// 13, country in 16 and document in 17.
		Workbook entrada = new XSSFWorkbook();
		Sheet s = entrada.createSheet();
		fila(s, 0, "Sociedad");
		fila(s, 1, "Libro de facturas emitidas");
		fila(s, 4, null, null, "Ejercicio 2026");
		// The expected output keeps Cliente Grande (2,000 in Q1 and 2,500 in Q2, 4,500 in all) and
		// Cliente Zeta (4,000 in Q3). It leaves out Cliente Pequeño's 1,000, the D1 row, and
		// Cliente Retenido, whose document F4 is the value placed in the 111 workbook below.
		String[][] facturas = { { "15/02/2026", "Cliente Grande", "2.000,00", "A1", "F1" }, { "20/02/2026", "Cliente Pequeño", "1.000,00", "A1", "F3" },
				{ "10/05/2026", "Cliente Grande", "2.500,00", "A1", "F2" }, { "01/03/2026", "Cliente Retenido", "9.000,00", "A1", "F4" },
				{ "05/06/2026", "Cliente Intracomunitario", "5.000,00", "D1", "F5" }, { "12/08/2026", "Cliente Zeta", "4.000,00", "A1", "F6" } };
		for (int i = 0; i < facturas.length; i++) {
			String[] f = facturas[i];
			fila(s, 7 + i, null, null, null, null, f[0], null, null, "B0000000" + i, null, f[1], null, null, f[2], f[3], null, null, "España", f[4]);
		}
		escribir(entrada, "../347/Input/Clientes_LFR_2026.xlsx");

		Workbook modelo111 = new XSSFWorkbook();
		fila(modelo111.createSheet(), 4, null, null, null, "F4");
		// The processed 111 model for the same company and year holds F4 in row 4, column 3.
		escribir(modelo111, "../111/Modelos/Mod. 111_LFR_2026_PROCESADO.xlsx");

		Workbook control = new XSSFWorkbook();
		Sheet c = control.createSheet();
		// Control rows from row 9 carry the NIF in column 7, the name in 9, the province in 20 and
		// amounts in 31, 35, 39 and 43; the provinces Madrid and Sevilla reappear in the output.
		String[][] clientes = { { "Cliente Grande", "Madrid", "200000", "250000" }, { "Cliente Zeta", "Sevilla", "0", "0" } };
		for (int i = 0; i < clientes.length; i++) {
			Object[] valores = new Object[44];
			valores[7] = "B0000000" + i;
			valores[9] = clientes[i][0];
			valores[20] = clientes[i][1];
			valores[31] = clientes[i][2];
			valores[35] = clientes[i][3];
			valores[39] = "400000";
			valores[43] = "0";
			fila(c, 9 + i, valores);
		}
		escribir(control, "../347/Control/Mod-347_LFR_2026.xlsx");
		// The output folder is created before the call, which writes the input name with
		// _PROCESADO added into it.
		new File("../347/Modelos").mkdirs();

		fileService.generateFile347("Clientes_LFR_2026.xlsx");

		Sheet salida = new XSSFWorkbook(new FileInputStream("../347/Modelos/Clientes_LFR_2026_PROCESADO.xlsx")).getSheetAt(0);
		List<String> filas = new ArrayList<>();
		// Rows from 5 on whose five read cells are all blank are dropped, so spacing rows between
		// client blocks do not change the comparison.
		for (int row = 5; row <= salida.getLastRowNum(); row++) {
			String linea = celda(salida, row, 0) + "|" + celda(salida, row, 2) + "|" + celda(salida, row, 4) + "|" + celda(salida, row, 5) + "|"
					+ celda(salida, row, 6);
			if (!linea.equals("||||")) {
				filas.add(linea);
			}
		}
		// Each client block lists its invoices with the book's amount text, then per quarter the
		// plain sum and the same sum written as a double on the "en SAP" line, then a TOTAL;
		// clients are numbered 1, 2 in order.
		assertThat(filas).containsExactly("Operación|Provincia|Nombre|Fecha|Importe", "1|Madrid|Cliente Grande|15/02/2026|2.000,00", "|||Q1|2000", "|||Q1 en SAP|2000,0",
				"1|Madrid|Cliente Grande|10/05/2026|2.500,00", "|||Q2|2500", "|||Q2 en SAP|2500,0", "|||TOTAL|4500",
				"2|Sevilla|Cliente Zeta|12/08/2026|4.000,00", "|||Q3|4000", "|||Q3 en SAP|4000,0", "|||TOTAL|4000");

		// an input that is missing, or an output that cannot be opened, is thrown to the caller
		assertThatThrownBy(() -> fileService.generateFile347("Ausente_LFR_2026.xlsx")).isInstanceOf(FileNotFoundException.class);
		escribir(entrada, "../347/Input/Bloqueado_LFR_2026.xlsx");
		// A directory in place of the output file makes FileOutputStream throw
		// FileNotFoundException, which the service passes on.
		new File("../347/Modelos/Bloqueado_LFR_2026_PROCESADO.xlsx").mkdirs();
		assertThatThrownBy(() -> fileService.generateFile347("Bloqueado_LFR_2026.xlsx")).isInstanceOf(FileNotFoundException.class);
	}

	/** A withholding book with RP lines and no RL line gets the model 111 summary. */
	@Test
	void generateFile115ConRetencionesDelModelo111() throws Exception {
		// The sums figure for account 475101 is 30, equal to the book's total withheld; 475102 has
		// no entry.
		HashMap<String, String> validation = new HashMap<>();
		validation.put("475101", "30");
		// Both detail lines carry code RP with 100 of base and 15 withheld; the total line gives
		// 200 and 30.
		RFiles rfiles = fileService.generateFile115(Modelo111Test.libroRetenciones("RP", "100,00", "15,00", "100,00", "15,00", "200,00", "30,00"),
				"_03_2026_E02", validation);

		assertThat(rfiles.getModelo()).isEqualTo("111");
		// The totals map records 2 under 07111, matching the two RP lines.
		assertThat(rfiles.getTotales().getTotales()).containsEntry("07111", "2");
		Sheet s = rfiles.getRfiles().getSheetAt(0);
		List<String> resumen = new ArrayList<>();
		for (int row = 4; row <= s.getLastRowNum(); row++) {
			// Keeps only the RP summary row and the Coincidencia rows, joining columns 8 and 9,
			// then 11 and 12.
			if (celda(s, row, 7).equals("RP") || celda(s, row, 9).startsWith("Coincidencia")) {
				resumen.add(celda(s, row, 8) + celda(s, row, 9) + "|" + celda(s, row, 11) + "|" + celda(s, row, 12));
			}
		}
		// The RP row shows the 15% rate, base 200 and 30 withheld; 475101 matches at 30, while
		// 475102, missing from the validation map, reads 0 and does not match.
		assertThat(resumen).containsExactly("15%200|30|200", "Coincidencia en 475101|30|COINCIDEN", "Coincidencia en 475102|0|NO COINCIDEN");
	}

	@Test
	void generateTxt349ConOperacionesYRectificaciones() {
		// Operation rows put the order number in column 1, the key (I, S, A) in 2, the NIF in 7,
		// status in 10, name in 12 and country in 18, each followed by a total row with its label
		// in column 12 and amount in 13; rows 10 and 18 close the operations and rectification
		// blocks.
		Workbook lf349 = new XSSFWorkbook();
		Sheet s = lf349.createSheet("349");
		fila(s, 5, null, 1, "I", null, null, null, null, "FR12345678901", null, null, "CONSTA", null, "Proveedor Registrado", null, null, null, null, null, "FR");
		fila(s, 6, null, null, null, null, null, null, null, null, null, null, null, null, "TOTAL OP 349", 500);
		fila(s, 7, null, 2, "S", null, null, null, null, "DE-999999999", null, null, "NO CONSTA", null, "Servicio Sin Registro de Prestaciones Intracomunitarias", null, null, null, null, null, "DE");
		fila(s, 8, null, null, null, null, null, null, null, null, null, null, null, null, "TOTAL OP 349", 200.5);
		fila(s, 10, null, "TOTAL OPERACIONES", 2, null, null, null, null, null, null, null, null, null, "TOTAL MODELO 349", 700.5);
		fila(s, 13, null, 1, "A", null, null, null, null, "IT01234567890", null, null, "CONSTA", null, "Cliente Rectificado", null, null, null, null, null, "IT");
		fila(s, 14, null, null, null, null, null, null, null, null, null, null, null, null, "TOTAL RECT", -50.5);
		fila(s, 15, null, null, null, null, null, null, null, null, null, null, null, null, "TOTAL RECT", 0);
		fila(s, 18, null, "TOTAL OPERACIONES", 1, null, null, null, null, null, null, null, null, null, "TOTAL RECTIFICACIONES", -50.5);
		Workbook complementaria = new XSSFWorkbook();
		complementaria.createSheet("Otra");
		// The complementary workbook has an unrelated sheet first; the data sheet's column 1 from
		// row 2 holds the NIF, name, a type letter, contact, phone, two blanks and the declaration
		// number.
		Sheet datos = plantilla(complementaria, "Complementaria E01", 22, 2);
		String[] valores = { "B12345678", "EMPRESA UNO SL", "T", "PERSONA CONTACTO", "600000000", "", "", "3490000000001", "", "" };
		for (int i = 0; i < valores.length; i++) {
			poner(datos, 2 + i, 1, valores[i]);
		}

		String[] lineas = fileService.generateTxt349(lf349, "E01", "03", "2026", complementaria).split("\n");

		// Four records of 500 characters each: a header, two operations and one rectification.
		assertThat(lineas).hasSize(4).allMatch(linea -> linea.length() == 500);
		// The header carries 2 operations and 700.5 written as 70050 padded to 15 digits, then 1
		// rectification with -50.5 written as N before 5050.
		assertThat(lineas[0]).startsWith("13492026B12345678EMPRESA UNO SL" + " ".repeat(26) + " T" + " ".repeat(8) + "PERSONA CONTACTO")
				.contains("600000000" + " ".repeat(6) + "3490000000001" + "03" + "000000002" + "000000000070050" + "000000001" + "0000000000N5050");
		// Every detail record opens with the same prefix built from the model, the year and the
		// declarant NIF, then 58 blanks.
		String registro = "23492026B12345678" + " ".repeat(58);
		// The country code comes before the NIF, and 500 appears as 50000 right after the key
		// letter I.
		assertThat(lineas[1]).startsWith(registro + "FRFR12345678901  Proveedor Registrado" + " ".repeat(20) + "I0000000050000");
		// a name longer than its 40 characters is cut
		assertThat(lineas[2]).startsWith(registro + "DEDE999999999    Servicio Sin Registro de Prestaciones In" + "S0000000020050");
		// The rectification record puts the period after the key, then -50.5 twice in N form.
		assertThat(lineas[3]).startsWith(registro + "ITIT01234567890  Cliente Rectificado" + " ".repeat(21) + "A" + " ".repeat(13) + "202603"
				+ "00000000N5050" + "00000000N5050");
	}

	/**
	 * Creates any missing parent folders first; try-with-resources closes the stream even when
	 * write fails.
	 */
	private static void escribir(Workbook workbook, String ruta) throws IOException {
		File file = new File(ruta);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			workbook.write(out);
		}
	}

}
