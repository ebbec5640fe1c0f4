package com.torvatix.services;

import com.torvatix.entities.ConceptosCatalog;
import com.torvatix.entities.CountryCatalog;
import com.torvatix.model.RFiles;
import com.torvatix.model.Registros;
import com.torvatix.model.Totales;
import com.torvatix.repositories.ConceptosCatalogRepository;
import com.torvatix.repositories.CountryCatalogRepository;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GenerateFileService {

	@Autowired
	CountryCatalogRepository countryCatalog;

	@Autowired
	ConceptosCatalogRepository conceptosCatalog;

	private static final Logger LOGGER = LoggerFactory.getLogger(GenerateFileService.class);

	public HashMap<String, String> getCatalog() {

		HashMap<String, String> paises = new HashMap<>();

		HashMap<String, String> totales = new HashMap<>();
		HashMap<String, String> totales_iva = new HashMap<>();

		DataFormatter formatter = new DataFormatter();
		String rp_sum = "";
		String rf_sum = "";
		String sumas_file = "";

		String resultado = "";
		String resultados = "";

		LOGGER.info("Consulta de catálogo de paises...");
		List<CountryCatalog> country_cat = countryCatalog.findAll();
		for (int row = 0; row < country_cat.size(); row++) {
			// Maps country name to its code. A repeated name keeps the last code read.
			paises.put(country_cat.get(row).getPais(), country_cat.get(row).getSiglas());
		}

		return paises;
	}

	public HashMap<String, String> getImpuestos(byte[] file_bytes, String name) {
		HashMap<String, String> totales = new HashMap<>();

		DataFormatter formatter = new DataFormatter();
		String rp_sum = "";
		String rf_sum = "";
		String sumas_file = "";

		String resultado = "";
		String resultados = "";

		try {
			Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(file_bytes));
			Sheet sheet = workbook.getSheetAt(0);
			String cell = new String();
			int rowCount = sheet.getLastRowNum();

			// Data starts at row index 7. Rows with an empty column 2 are skipped, and a repeated
			// column 2 value keeps the last row's total.
			for (int row = 7; row <= rowCount; row++) {
				if (sheet.getRow(row) != null
						&& !formatter.formatCellValue(sheet.getRow(row).getCell(2)).equals("")) {
					Double val_t = (double) 0;
					Double val_t2 = (double) 0;
					// Columns 5 and 6 are added per row. Empty cells count as 0 through getDouble.
					rp_sum = formatter.formatCellValue(sheet.getRow(row).getCell(5));
					val_t = this.getDouble(rp_sum);
					rp_sum = formatter.formatCellValue(sheet.getRow(row).getCell(6));
					val_t2 = this.getDouble(rp_sum);
					val_t += val_t2;

					// "#.##" keeps at most two decimals and drops trailing zeros. For example,
					// 10.5 + 2.25 gives "12,75" and 3.0 + 2.0 gives "5". Any dot is then turned
					// into a comma.
					rp_sum = new DecimalFormat("#.##").format(val_t).toString();
					rp_sum = rp_sum.replace(".", ",");
					totales.put(formatter.formatCellValue(sheet.getRow(row).getCell(2)), rp_sum);
				}

			}

			workbook.close();

			return totales;

		} catch (EncryptedDocumentException e) {

		} catch (InvalidFormatException e) {

		} catch (IOException e) {
			LOGGER.error(e.getMessage());
		}

		return totales;

	}

	public HashMap<String, String> getSums(byte[] file_bytes, String name) {
		HashMap<String, String> totales = new HashMap<>();
		HashMap<String, String> totales_iva = new HashMap<>();

		DataFormatter formatter = new DataFormatter();
		String rp_sum = "";
		String rf_sum = "";
		String sumas_file = "";

		String resultado = "";
		String resultados = "";

		try {
			Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(file_bytes));
			Sheet sheet = workbook.getSheetAt(0);
			String cell = new String();
			int rowCount = sheet.getLastRowNum();

			// Same row range, columns and rounding as getImpuestos.
			for (int row = 7; row <= rowCount; row++) {
				if (sheet.getRow(row) != null
						&& !formatter.formatCellValue(sheet.getRow(row).getCell(2)).equals("")) {
					Double val_t = (double) 0;
					Double val_t2 = (double) 0;
					rp_sum = formatter.formatCellValue(sheet.getRow(row).getCell(5));
					val_t = this.getDouble(rp_sum);
					rp_sum = formatter.formatCellValue(sheet.getRow(row).getCell(6));
					val_t2 = this.getDouble(rp_sum);
					val_t += val_t2;

					rp_sum = new DecimalFormat("#.##").format(val_t).toString();
					rp_sum = rp_sum.replace(".", ",");
					totales.put(formatter.formatCellValue(sheet.getRow(row).getCell(2)), rp_sum);
				}
			}

			workbook.close();

			return totales;

		} catch (EncryptedDocumentException e) {

		} catch (InvalidFormatException e) {

		} catch (IOException e) {
			LOGGER.error(e.getMessage());
		}

		return totales;

	}

	public Totales getPersonal(byte[] file_bytes, String nif_empresa, int mes) {

		HashMap<String, String> total = new HashMap<String, String>();
		Totales totales = new Totales();
		DataFormatter formatter = new DataFormatter();

		String nif = "";
		String concepto = "";
		
		try {
			Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(file_bytes));
			// mes is 1-based: month 1 reads the first sheet.
			Sheet sheet = workbook.getSheetAt(mes - 1);
			String cell = new String();
			int rowCount = sheet.getLastRowNum();

			// Rows before index 5 are skipped, and the last row is never read because the bound is
			// exclusive.
			for (int row = 5; row < rowCount; row++) {
								
				// A "rimestre" marker in column 1 ends the scan, but only after this row is still
				// processed, because the bound is checked on the next pass.
				if (formatter.formatCellValue(sheet.getRow(row).getCell(1)).contains("rimestre")) {
					row = rowCount; 
				}

				// Column 1 is filled only on the first row of each company block, so the NIF
				// carries forward to the following rows until a new one appears.
				if (!formatter.formatCellValue(sheet.getRow(row).getCell(1)).equals("")) {
					nif = formatter.formatCellValue(sheet.getRow(row).getCell(1));				
				}

				if (sheet.getRow(row) != null
						&& !formatter.formatCellValue(sheet.getRow(row).getCell(5)).equals("")
						&& nif.contains(nif_empresa)) {
					concepto = formatter.formatCellValue(sheet.getRow(row).getCell(5));
					List<ConceptosCatalog> num_concepto_list = conceptosCatalog.findByconcepto(concepto);
					// Concepts default to model 111 with no order. Those mentioning "216" go to
					// model 216, with order "2" for "especie" and "1" otherwise.
					String modelo = "111";
					String orden = "";
					if (concepto.contains("216")) {
						modelo = "216";
						if (concepto.contains("especie")) {
							orden = "2";
						} else {
							orden = "1";
						}
					}
					
					for (int i = 0; i < num_concepto_list.size(); i++) {

						// The key is casilla + model + order. For example, casilla "01" gives
						// "01111" for model 111 and "012162" for a 216 "especie" concept. A later
						// row with the same key overwrites the earlier value. getCelda chooses
						// which column of this row is read.
						total.put(num_concepto_list.get(i).getCasilla() + modelo + orden , formatter.formatCellValue(sheet.getRow(row).getCell(num_concepto_list.get(i).getCelda())));
					}

				}

			}

			totales.setTotales(total);
			workbook.close();

			return totales;

		} catch (EncryptedDocumentException e) {

		} catch (InvalidFormatException e) {

		} catch (IOException e) {
			LOGGER.error(e.getMessage());
		}

		return totales;
	}

	public RFiles extract349(byte[] file_bytes, final String name) throws InvalidFormatException,
			IOException {

		XSSFWorkbook wb = new XSSFWorkbook(OPCPackage
				.open(new ByteArrayInputStream(file_bytes)));
		Sheet s = wb.getSheetAt(0);
		int rowcount = s.getLastRowNum();
		RFiles rfiles = new RFiles();
		final ArrayList<Registros> d1349 = new ArrayList<Registros>();
		final ArrayList<Registros> zx349 = new ArrayList<Registros>();
		DataFormatter formatter = new DataFormatter();

		for (int row = 0; row <= rowcount; row++) {
			if (s.getRow(row) != null) {
				// Column 16 routes the row: D1 and C4 go to the first list, ZX to the second, and
				// any other code is dropped.
				if (formatter.formatCellValue(s.getRow(row).getCell(16)).equals("D1")
						|| formatter.formatCellValue(s.getRow(row).getCell(16)).equals("C4")) {
					Registros reg_349 = new Registros(
							formatter.formatCellValue(s.getRow(row).getCell(3)),
							formatter.formatCellValue(s.getRow(row).getCell(7)),
							formatter.formatCellValue(s.getRow(row).getCell(12)),
							formatter.formatCellValue(s.getRow(row).getCell(13)),
							formatter.formatCellValue(s.getRow(row).getCell(16)),
							formatter.formatCellValue(s.getRow(row).getCell(20)),
							formatter.formatCellValue(s.getRow(row).getCell(21)), 0);
					reg_349.setFecha_cont(formatter.formatCellValue(s.getRow(row).getCell(4)));
					reg_349.setFecha_decl(formatter.formatCellValue(s.getRow(row).getCell(5)));
					reg_349.setRef(formatter.formatCellValue(s.getRow(row).getCell(6)));
					reg_349.setConsta(formatter.formatCellValue(s.getRow(row).getCell(10)));
					reg_349.setAcreedor(formatter.formatCellValue(s.getRow(row).getCell(11)));
					reg_349.setImporte(formatter.formatCellValue(s.getRow(row).getCell(13)));
					reg_349.setImporte_iva(formatter.formatCellValue(s.getRow(row).getCell(14)));
					reg_349.setImporte_brut(formatter.formatCellValue(s.getRow(row).getCell(15)));
					reg_349.setTipo_cod(formatter.formatCellValue(s.getRow(row).getCell(17)));
					reg_349.setDescripcion(formatter.formatCellValue(s.getRow(row).getCell(19)));
					reg_349.setPais_sigla(formatter.formatCellValue(s.getRow(row).getCell(18)));
					// Each record keeps the name of the file it came from.
					reg_349.setLf(name);
					d1349.add(reg_349);

				} else {
					if (formatter.formatCellValue(s.getRow(row).getCell(16)).equals("ZX")) {
						Registros reg_349 = new Registros(
								formatter.formatCellValue(s.getRow(row).getCell(3)),
								formatter.formatCellValue(s.getRow(row).getCell(7)),
								formatter.formatCellValue(s.getRow(row).getCell(12)),
								formatter.formatCellValue(s.getRow(row).getCell(13)),
								formatter.formatCellValue(s.getRow(row).getCell(16)),
								formatter.formatCellValue(s.getRow(row).getCell(20)),
								formatter.formatCellValue(s.getRow(row).getCell(21)), 0);
						reg_349.setFecha_cont(formatter.formatCellValue(s.getRow(row).getCell(4)));
						reg_349.setFecha_decl(formatter.formatCellValue(s.getRow(row).getCell(5)));
						reg_349.setRef(formatter.formatCellValue(s.getRow(row).getCell(6)));
						reg_349.setConsta(formatter.formatCellValue(s.getRow(row).getCell(10)));
						reg_349.setAcreedor(formatter.formatCellValue(s.getRow(row).getCell(11)));
						reg_349.setImporte(formatter.formatCellValue(s.getRow(row).getCell(13)));
						reg_349.setImporte_iva(formatter.formatCellValue(s.getRow(row).getCell(14)));
						reg_349.setImporte_brut(formatter.formatCellValue(s.getRow(row).getCell(15)));
						reg_349.setTipo_cod(formatter.formatCellValue(s.getRow(row).getCell(17)));
						reg_349.setDescripcion(formatter.formatCellValue(s.getRow(row).getCell(19)));
						reg_349.setPais_sigla(formatter.formatCellValue(s.getRow(row).getCell(18)));
						reg_349.setLf(name);
						zx349.add(reg_349);
					}
				}
			}
		}

		// Both lists are ordered by getNombre before being returned.
		Collections.sort(d1349, Comparator.comparing(regs -> regs.getNombre()));
		d1349.stream().forEach(regs -> {
			regs.toString();
		});
		LOGGER.info("Ordenamiento D1 349: Size" + d1349.size());
		Collections.sort(zx349, Comparator.comparing(regs -> regs.getNombre()));
		zx349.stream().forEach(regs -> {
			regs.toString();
		});
		LOGGER.info("Ordenamiento ZX 349: Size" + zx349.size());

		rfiles.setD1349(d1349);
		rfiles.setZx349(zx349);

		return rfiles;

	}

	public Totales calculateTotal(byte[] file_bytes, String name) throws InvalidFormatException, IOException {
		XSSFWorkbook wb = new XSSFWorkbook(
			OPCPackage.open(new ByteArrayInputStream(file_bytes)));
		Sheet s = wb.getSheetAt(0);
		int rowcount = s.getLastRowNum();
		RFiles rfiles = new RFiles();
		DataFormatter formatter = new DataFormatter();
		String d1 = "";
		Totales t = new Totales();
		HashMap<String, String> totales = new HashMap<>();
		HashMap<String, String> totales_iva = new HashMap<>();

		// D1 totals get suffix "1" when the file name contains "LFR" and "2" otherwise, so D1
		// totals from both kinds of file keep separate keys. Other codes are stored under their
		// bare code.
		if (name.contains("LFR")) {
			d1 = "1";
		} else {
			d1 = "2";
		}

		for (int row = 0; row <= rowcount; row++) {
			// Total rows are those with empty columns 3 and 11. The code in column 16 keys the
			// amount (column 13) and the VAT (column 14), both kept as displayed text. A repeated
			// code keeps the last row.
			if (s.getRow(row) != null
					&& formatter.formatCellValue(s.getRow(row).getCell(3)).equals("")
					&& formatter.formatCellValue(s.getRow(row).getCell(11)).equals("")) {

				if (formatter.formatCellValue(s.getRow(row).getCell(16)).equals("D1")) {
					totales.put(formatter.formatCellValue(s.getRow(row).getCell(16)) + d1, formatter.formatCellValue(s.getRow(row).getCell(13)));
					totales_iva.put(formatter.formatCellValue(s.getRow(row).getCell(16)) + d1, formatter.formatCellValue(s.getRow(row).getCell(14)));
				} else {
					totales.put(formatter.formatCellValue(s.getRow(row).getCell(16)), formatter.formatCellValue(s.getRow(row).getCell(13)));
					totales_iva.put(formatter.formatCellValue(s.getRow(row).getCell(16)), formatter.formatCellValue(s.getRow(row).getCell(14)));					
				}
			}
		}


		t.setTotales(totales);
		t.setTotales_iva(totales_iva);

		return t;
	}

	public Double getDouble(String num) {
		Double d = (double) 0;

		try {
			// Blank or empty input returns 0. A null input fails on the first check and is caught
			// below, so it also returns 0. Text that is still not a number after normalising
			// throws NumberFormatException to the caller.
			if (!num.replace(" ", "").equals("") && !num.equals("") && !(num==null)) {
				// Normalises both separator styles before parsing: "12,5" becomes "12.5",
				// "1.234,56" becomes "1234.56" and "1,234.56" becomes "1234.56". With no comma the
				// second branch runs but removes nothing, so "12.5" parses unchanged.
				if (num.contains(",") && !num.contains(".")) {
					num = num.replace(",", ".");
				} else if (num.indexOf(",") < num.indexOf(".")) {
					num = num.replace(",", "");
				} else if (num.indexOf(".") < num.indexOf(",")) {
					num = num.replace(".", "").replace(",", ".");
				}
				d = Double.parseDouble(num);
			}
		} catch (NullPointerException e) {
			LOGGER.error("Procesamiento de importe:" + num);
		}

		return d;
	}

	/*
	 * Metodo para generar el fichero 111 a partir del control
	 */
	public String generateTxt111(final Workbook control, String empresa, String mes, String periodo) {
		HashMap<String, String> tot = new HashMap<String, String>();

		DataFormatter formatter = new DataFormatter();
		// evaluador
		FormulaEvaluator evaluator = control.getCreationHelper().createFormulaEvaluator();
		int total_sheets_control = control.getNumberOfSheets();
		int total_rows_empresa;
		Sheet empresa_sheet;
		String cadena = "";
		int m = 0;

		// Columna del mes en la hoja de la empresa
		if (mes.contains("T")) {
			m = Integer.parseInt(mes.substring(0, 1)) + 1;
		} else {
			m = Integer.parseInt(mes) + 1;
		}


		for (int sheet = 0; sheet < total_sheets_control; sheet++) {
			
			// Sheets are matched by a name containing empresa. If several match, the last one's
			// record is returned; if none match, the result is empty.
			if (control.getSheetName(sheet).contains(empresa)) {
				empresa_sheet = control.getSheetAt(sheet);
				total_rows_empresa = empresa_sheet.getLastRowNum();				
				LOGGER.info("Rows a procesar:" + total_rows_empresa);
				// Row 17 of the month column is evaluated so that its computed number is written,
				// not the cell's formula.
				Cell cell = empresa_sheet.getRow(17).getCell(m);
				CellValue cellValue = evaluator.evaluate(cell);

				// Fixed-width record: each field is padded to its width, amounts with leading
				// zeros and text with spaces. Column 1 of rows 47 to 55 holds the identity fields,
				// and rows 8 to 16 hold the month's amounts. The evaluated row 17 result fills two
				// amount fields. periodo + mes appears in both the opening and closing tags.
				cadena = "<T1110" + periodo + mes + "0000>" + "<AUX>" + String.format("%78s", "")
						+ padRight(9, formatter.formatCellValue(empresa_sheet.getRow(47).getCell(1)), " ")
						+ String.format("%213s", "") + "</AUX>" + "<T11101000> "
						+ padRight(1, formatter.formatCellValue(empresa_sheet.getRow(48).getCell(1)), " ")
						+ padRight(9, formatter.formatCellValue(empresa_sheet.getRow(49).getCell(1)), " ")
						+ padLeft(60, formatter.formatCellValue(empresa_sheet.getRow(50).getCell(1)), " ")
						+ padRight(20, formatter.formatCellValue(empresa_sheet.getRow(51).getCell(1)), " ") + periodo
						+ mes
						+ padLeft(8, formatter.formatCellValue(empresa_sheet.getRow(8).getCell(m)), "0")
						+ padLeft(17, formatter.formatCellValue(empresa_sheet.getRow(9).getCell(m)), "0")
						+ padLeft(17, formatter.formatCellValue(empresa_sheet.getRow(10).getCell(m)), "0")
						+ padLeft(8, formatter.formatCellValue(empresa_sheet.getRow(11).getCell(m)), "0")
						+ padLeft(17, formatter.formatCellValue(empresa_sheet.getRow(12).getCell(m)), "0")
						+ padLeft(17, formatter.formatCellValue(empresa_sheet.getRow(13).getCell(m)), "0")
						+ padLeft(8, formatter.formatCellValue(empresa_sheet.getRow(14).getCell(m)), "0")
						+ padLeft(17, formatter.formatCellValue(empresa_sheet.getRow(15).getCell(m)), "0")
						+ padLeft(17, formatter.formatCellValue(empresa_sheet.getRow(16).getCell(m)), "0")
						+ padLeft(252, "", "0")
						+ padLeft(17, String.valueOf(cellValue.getNumberValue()), "0")
						+ padLeft(17, "", "0")
						+ padLeft(17, String.valueOf(cellValue.getNumberValue()), "0")
						+ padRight(1, formatter.formatCellValue(empresa_sheet.getRow(52).getCell(1)), " ")
						+ padRight(13, formatter.formatCellValue(empresa_sheet.getRow(53).getCell(1)), " ")
						+ padRight(1, formatter.formatCellValue(empresa_sheet.getRow(54).getCell(1)), " ")
						+ padRight(34, formatter.formatCellValue(empresa_sheet.getRow(55).getCell(1)), " ")
						+ padRight(402, "", " ") + "</T11101000>" + "</T1110" + periodo + mes + "0000>";


			}
		}

		return cadena;
	}

}
