package com.torvatix.services;
import com.torvatix.model.Registros;
import com.torvatix.model.Totales;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class GenerateFileService {

	private static final Logger LOGGER = LoggerFactory.getLogger(GenerateFileService.class);

	/**
	 * Builds one workbook from three inputs: ../347/Input/name, the processed Mod. 111 model and
	 * the Mod-347 control file. It writes the result to ../347/Modelos/ as the name without
	 * extension plus "_PROCESADO.xlsx". Paths are relative to the working directory, and if
	 * ../347/Input/ is not a directory nothing is read or written. Rows are grouped by name, with
	 * per-quarter subtotals, the matching control figure and a TOTAL. Names totalling under
	 * 3005.06 are dropped.
	 */
	public Totales generateFile374(String name) throws IOException {

		HashMap<String, String> registros_111 = new HashMap<>();
		new ArrayList<>();

		HashMap<String, HashMap<String, String>> nombres_sap = new HashMap<>();
		HashMap<String, HashMap<String, String>> nif_sap = new HashMap<>();
		HashMap<String, String> provincia_sap = new HashMap<>();

		DataFormatter formatter = new DataFormatter();

		String rp_sum = "";
		String rf_sum = "";

		String sumas_file = "";
		String resultado = "";
		String resultados = "";

		Workbook workbook = null;
		Workbook workbook_111 = null;
		Workbook workbook_347 = null;

		FileInputStream file2 = null;
		FileInputStream file3 = null;
		FileInputStream file4 = null;

		String[] arr_res = null;
		File f = new File("../347/Input/");
		if (f.isDirectory()) {
			List<String> results = new ArrayList<String>();
			File[] arr_content = f.listFiles();
			int size = arr_content.length;

			String d1 = "1";
			String t_d1 = "";
			String t_d2 = "";
			String t_d3 = "";

			if(name.contains("LFR")) {
				d1 = "1";
			}
			else {
				d1 = "2";
			}

			// Every path built from name is checked against its folder before any file is opened;
			// one resolving outside raises IOException. name needs a "_" before its last ".",
			// otherwise substring throws StringIndexOutOfBoundsException. Example:
			// "ABC_LFR_01.xlsx" gives the suffix "_LFR_01", so the files are "Mod.
			// 111_LFR_01_PROCESADO.xlsx" and "Mod-347_LFR_01.xlsx", and the output is
			// "ABC_LFR_01_PROCESADO.xlsx".
			checkInside(new File("../347/Input/"), new File("../347/Input/" + name));
			checkInside(new File("../111/Modelos/"), new File(
					"../111/Modelos/Mod. 111" + name.substring(name.indexOf("_"), name.lastIndexOf(".")) + "_PROCESADO" + ".xlsx"));
			checkInside(new File("../347/Control/"), new File(
					"../347/Control/" + "Mod-347" + name.substring(name.indexOf("_"), name.lastIndexOf(".")) + ".xlsx"));
			checkInside(new File("../347/Modelos/"),
					new File("../347/Modelos/", name.substring(0, name.lastIndexOf(".")) + "_PROCESADO" + ".xlsx"));

			// Cargar Archivo Excel a Leer
			XSSFWorkbook diario = new XSSFWorkbook();
			XSSFSheet sheet = diario.createSheet(name);
			// Each resultado assignment replaces the previous one, so only the last path opened
			// reaches the report. A failed open is only logged. Its workbook stays null, and
			// getSheetAt below then throws NullPointerException.
			try {

				File workbookFile2 = new File("../347/Input/" + name);
				resultado = "<tr><td style=\"text-align: center;background-color:#6B85E9\"><strong>Archivo procesado</strong></td><td>"
						+ workbookFile2.getAbsolutePath() + "</td>";
				file2 = new FileInputStream(workbookFile2);

				workbook = WorkbookFactory.create(file2);
				
				System.out.println("*********** NOMBRE = " + name.substring(name.indexOf("_"), name.lastIndexOf(".")) + "_PROCESADO" + ".xlsx");

				File workbookFile3 = new File(
						"../111/Modelos/Mod. 111" + name.substring(name.indexOf("_"), name.lastIndexOf(".")) + "_PROCESADO" + ".xlsx");
				resultado = "<tr><td style=\"text-align: center;background-color:#6B85E9\"><strong>Archivo procesado</strong></td><td>"
						+ workbookFile3.getAbsolutePath() + "</td>";
				file3 = new FileInputStream(workbookFile3);

				workbook_111 = WorkbookFactory.create(file3);
				System.out.println("*********** NOMBRE = " + name.substring(name.indexOf("_"), name.lastIndexOf(".")));

				File workbookFile4 = new File(
						"../347/Control/" + "Mod-347" + name.substring(name.indexOf("_"), name.lastIndexOf(".")) + ".xlsx");
				resultado = "<tr><td style=\"text-align: center;background-color:#6B85E9\"><strong>Archivo procesado</strong></td><td>"
						+ workbookFile4.getAbsolutePath() + "</td>";
				file4 = new FileInputStream(workbookFile4);

				workbook_347 = WorkbookFactory.create(file4);

			} catch (EncryptedDocumentException e) {
				e.printStackTrace();
			} catch (InvalidFormatException e) {
			} catch (IOException e) {
				LOGGER.error(e.getMessage());
			}

			// Extraer los documentos de la 111
			Sheet s_111 = workbook_111.getSheetAt(0);
			int rowcount_111 = s_111.getLastRowNum();
			DataFormatter formatter_111 = new DataFormatter();

			// The 111 sheet's data starts at row index 4. Column 3 holds the document, stored as
			// both key and value so the map serves as a set for the skip test below.
			for (int row = 4; row <= rowcount_111; row++) {
				if (s_111.getRow(row) != null && formatter_111.formatCellValue(s_111.getRow(row).getCell(3)) != "") {
					System.out.println("Documento en 111: " + formatter_111.formatCellValue(s_111.getRow(row).getCell(3)));
					registros_111.put(formatter_111.formatCellValue(s_111.getRow(row).getCell(3)), formatter_111.formatCellValue(s_111.getRow(row).getCell(3)));
				}
			}

			// Hoja 347 con nombres y sumas
			Sheet s_347 = workbook_347.getSheetAt(0);
			int rowcount_347 = s_347.getLastRowNum();

			// Control rows start at index 9. Column 9 holds the name, 7 the NIF and 20 the
			// province, and 31, 35, 39 and 43 the four quarter figures.
			for (int row = 9; row <= rowcount_347; row++) {
				if (s_347.getRow(row) != null && formatter.formatCellValue(s_347.getRow(row).getCell(9)) != "") {
					System.out.println("Nombre en 347: " + formatter.formatCellValue(s_347.getRow(row).getCell(9)));
					HashMap<String, String> quarters = new HashMap<>();
					
					// The figures are divided by 100: "123456" becomes 1234.56, kept as "1234,56".
					// Double.toString keeps ".0" ("1500,0") and switches to exponent form from 10
					// million ("1,0E7"). A blank or non-numeric cell throws NumberFormatException
					// and stops the whole run.
					Double q1 = Double.parseDouble(formatter.formatCellValue(s_347.getRow(row).getCell(31)))/100;
					Double q2 = Double.parseDouble(formatter.formatCellValue(s_347.getRow(row).getCell(35)))/100;
					Double q3 = Double.parseDouble(formatter.formatCellValue(s_347.getRow(row).getCell(39)))/100;
					Double q4 = Double.parseDouble(formatter.formatCellValue(s_347.getRow(row).getCell(43)))/100;
					
					quarters.put("Q1", q1.toString().replace(".", ","));
					quarters.put("Q2", q2.toString().replace(".", ","));
					quarters.put("Q3", q3.toString().replace(".", ","));
					quarters.put("Q4", q4.toString().replace(".", ","));
					
					String nom = formatter.formatCellValue(s_347.getRow(row).getCell(9));
					// Lookup key. NFD splits accented letters into a base letter plus a combining
					// mark, and the non-ASCII marks are dropped. Then spaces, dots, commas and
					// hyphens are removed, so "Café Ñu, S.L." becomes "CafeNuSL". Every lookup
					// below must build the key the same way. When two rows share a key, the later
					// row wins.
					String cadenaNormalize = Normalizer.normalize(nom, Normalizer.Form.NFD);  
					String cadenaSinAcentos = cadenaNormalize.replaceAll("[^\\p{ASCII}]", "");
					
					System.out.println("Resultado Nombre: " + cadenaSinAcentos.replace(" ", "").replace(".", "").replace(",", "").replace("-", ""));
					
					nombres_sap.put(cadenaSinAcentos.replace(" ", "").replace(".", "").replace(",", "").replace("-", ""), quarters);
					
					System.out.println("Nif en 347: " + formatter.formatCellValue(s_347.getRow(row).getCell(7)));
					nif_sap.put(formatter.formatCellValue(s_347.getRow(row).getCell(7)), quarters);
					provincia_sap.put(cadenaSinAcentos.replace(" ", "").replace(".", "").replace(",", "").replace("-", ""), formatter.formatCellValue(s_347.getRow(row).getCell(20)));
				}
			}

			// Hoja diario IDOC
			Sheet s = workbook.getSheetAt(0);
			int rowcount = s.getLastRowNum();

			// Generación de archivo

			CellStyle style = diario.createCellStyle();
			style.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
			style.setFillPattern(FillPatternType.SOLID_FOREGROUND);

			CellStyle style_r = diario.createCellStyle();
			style_r.setFillForegroundColor(IndexedColors.BLUE1.getIndex());
			style_r.setFillPattern(FillPatternType.SOLID_FOREGROUND);

			CellStyle style_n = diario.createCellStyle();
			style_n.setFillForegroundColor(IndexedColors.RED.getIndex());
			style_n.setFillPattern(FillPatternType.SOLID_FOREGROUND);

			int rowNum = 0;
			int operacion = 1;
			String nif = "";

			int code_val = 0;
			int code_val_1 = 20;
			int code_val_2 = 30;
			int code_val2 = 10;

			String color_code = "";
			String color_code2 = "";

			int iva = 0;
			int type = 0;

			// Copies three header cells from the input (rows 0, 1 and 4) and writes the column
			// headings at row 5; records start at row 6.
			XSSFRow r = sheet.createRow(rowNum++);
			r.createCell(0).setCellValue(formatter.formatCellValue(s.getRow(0).getCell(0)));
			r = sheet.createRow(rowNum++);
			r.createCell(0).setCellValue(formatter.formatCellValue(s.getRow(1).getCell(0)));
			r = sheet.createRow(rowNum++);
			r = sheet.createRow(rowNum++);
			r.createCell(0).setCellValue(formatter.formatCellValue(s.getRow(4).getCell(2)));
			r = sheet.createRow(rowNum++);
			r = sheet.createRow(rowNum++);
			r.createCell(0).setCellValue("Operaci\u00c3\u00b3n");
			r.createCell(1).setCellValue("Clave");
			r.createCell(2).setCellValue("Provincia");
			r.createCell(3).setCellValue("CIF");
			r.createCell(4).setCellValue("Nombre");
			r.createCell(5).setCellValue("Fecha");
			r.createCell(6).setCellValue("Importe");
			r.createCell(7).setCellValue("Tipo");
			r.createCell(8).setCellValue("Pa\u00c3\u00ads");
			r.createCell(9).setCellValue("Documento");
			r.createCell(10).setCellValue("Clave operaci\u00c3\u00b3n");

			Double q = 0.0;
			String quarter = "";
			
			List<Registros> registros = new ArrayList<>();
			
			// Input records start at row index 7. Rows skipped here reach neither the output nor
			// any total.
			for (int row = 7; row <= rowcount; row++) {
				if (s.getRow(row) != null) {
					
					// Rows whose column 13 type is listed for the file kind, chosen by "LFE" or
					// "LFR" in name, are left out.
					if ((name.contains("LFE") && (formatter.formatCellValue(s.getRow(row).getCell(13)).equals("RO")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("D1")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("RB")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("RJ")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("RK")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("RM")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("RR")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("RS")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("R8")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("R9")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("N1")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("N2")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("C4")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("R5")))
							|| ((name.contains("LFR") && (formatter.formatCellValue(s.getRow(row).getCell(13)).equals("SJ")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("SK")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("SL") 
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("ST")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("SU")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("SW")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("SX") 
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("C4")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("D1")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("ZY")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("ZX")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("U0")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("SZ")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("U0")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("U1")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("U2")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("U3")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("U4")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("U5")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("V0")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("YA")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("YB")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("YM")
							|| formatter.formatCellValue(s.getRow(row).getCell(13)).equals("YN")))
						 || formatter.formatCellValue(s.getRow(row).getCell(9)) == "")) {

						System.out.println("Tipos omitidos: " + formatter.formatCellValue(s.getRow(row).getCell(13)));
					}
					else if ((registros_111.get(formatter.formatCellValue(s.getRow(row).getCell(17))) != null)) {
						System.out.println("Se encontr\u00c3\u00b3 y omiti\u00c3\u00b3 documento: " + formatter.formatCellValue(s.getRow(row).getCell(17)));
					}
					else {
						String importe = formatter.formatCellValue(s.getRow(row).getCell(12));
						
						// LFE amounts change sign: "-1.234,56" becomes "1.234,56" and "500,00"
						// becomes "-500,00".
						if(name.contains("LFE")) {
							if(importe.contains("-"))
								importe = formatter.formatCellValue(s.getRow(row).getCell(12)).replace("-", "");
							else
								importe = "-" + importe;
						}
						
						// Column 4 must be text like "dd/MM/yyyy", where characters 3 and 4 are
						// the month, so "dd/03/yyyy" gives 3. Shorter text throws
						// StringIndexOutOfBoundsException, and non-digits throw
						// NumberFormatException.
						String mes = formatter.formatCellValue(s.getRow(row).getCell(4)).substring(3,5);
						
						registros.add(new Registros(formatter.formatCellValue(s.getRow(row).getCell(4))
								, formatter.formatCellValue(s.getRow(row).getCell(7))
								, formatter.formatCellValue(s.getRow(row).getCell(9))
								, importe
								, formatter.formatCellValue(s.getRow(row).getCell(13))
								, formatter.formatCellValue(s.getRow(row).getCell(16))
								, formatter.formatCellValue(s.getRow(row).getCell(17))
								, Integer.parseInt(mes)));
					}
				}
			}

			// Collections.sort is stable, so the later sort by name keeps each name's rows in the
			// month order set here. The loop below relies on this. It closes a quarter subtotal
			// whenever the month leaves the current quarter, which only works if a name's rows
			// arrive with rising months.
			Collections.sort(registros, Comparator.comparing(Registros::getMes));
			
			registros.stream()
				.forEach(regs -> System.out.println("Resultados Mes: " + regs.toString()));
			
			System.out.println("REGS MES: " + registros.size());

			// Groups rows by name, with equal names kept in month order. Names are compared as raw
			// text, so names that differ only in accents or punctuation form separate groups even
			// though they build the same lookup key.
			Collections.sort(registros, Comparator.comparing(Registros::getNombre));
			
			registros.stream()
				.forEach(regs -> System.out.println("Resultados Nombre: " + regs.toString()));
			
			System.out.println("REGS NOMBRE: " + registros.size());
			
			String pivot = registros.get(0).getNombre();
			int salto = 0;
			Double total_op = 0.0;
			// Loop state. pivot is the current name and q its running sum in the current quarter.
			// total_op is its sum over quarters already closed, and quarter is the label being
			// summed. salto is 1 right after a quarter change has written the subtotal rows.
			// pos_client is the first sheet row of the current name's block, which starts at 8
			// because rows 6 and 7 hold the first record's placeholder subtotal.
			int pos_client = 8;
			
			for (int i = 0; i < registros.size(); i++) {
				
				if (registros.get(i).getNombre() != "") {
					// Calculo de sumas del primer trimestre
					if (registros.get(i).getFecha().substring(3, 5).equals("01") 
							|| registros.get(i).getFecha().substring(3, 5).equals("02")
							|| registros.get(i).getFecha().substring(3, 5).equals("03")) {
						
						// quarter is only ever assigned string literals, which Java interns, so
						// this identity check agrees with equals. Assigning a computed string to
						// quarter would break it. quarter starts as "", so the first record always
						// enters here and writes the two rows later removed at 6 and 7. When the
						// previous row was in another quarter, this writes that quarter's subtotal
						// and the nombres_sap figure for it, then folds q into total_op.
						if (quarter != "Q1") {
							// Setear suma del cliente anterior
							r = sheet.createRow(rowNum++);
							r.createCell(5).setCellValue(quarter);
							// FLOOR rounds toward negative infinity: 1234.567 shows "1234,56" and
							// -1234.561 shows "-1234,57". "#.##" drops trailing zeros and
							// grouping, so 1500.0 shows "1500". The replace assumes the default
							// locale formats with a dot.
							DecimalFormat df = new DecimalFormat("#.##");
							df.setRoundingMode(RoundingMode.FLOOR);
							r.createCell(6).setCellValue(df.format(q).toString().replace(".", ","));
							
							r = sheet.createRow(rowNum++);
							r.createCell(5).setCellValue(quarter + " en SAP");
							
							HashMap<String, String> quarts = new HashMap<>();
							String nom = pivot;
							String cadenaNormalize = Normalizer.normalize(nom, Normalizer.Form.NFD);  
							String cadenaSinAcentos = cadenaNormalize.replaceAll("[^\\p{ASCII}]", "");
							
							System.out.println("Resultado Evaluacion: " + cadenaSinAcentos.replace(" ", "").replace(".", "").replace(",", "").replace("-", ""));
							
							quarts = nombres_sap.get(cadenaSinAcentos.replace(" ", "").replace(".", "").replace(",", "").replace("-", ""));
							
							if(quarts != null) {
								r.createCell(6).setCellValue(quarts.get(quarter));
								System.out.println("QUARTER:"+quarter);		
								r.getCell(6).setCellStyle(style_r);
								r.getCell(5).setCellStyle(style_r);
							}
							else {
								r.createCell(6).setCellValue("NO SE ENCONTR\u00c3\u201c");
								r.getCell(6).setCellStyle(style_n);
								r.getCell(5).setCellStyle(style_n);
							}
							
							total_op += q;
							
							System.out.println("Total Q1: " + total_op + " el q sumado es: " + q);
							
							q = 0.0;
							salto = 1;
						}
						// Same name: keep adding to the quarter sum. salto returns to 0 so the
						// next name change writes its own subtotal.
						if (pivot.equals(registros.get(i).getNombre())) {
							// Amounts are text with dot thousands and comma decimals: "1.234,56"
							// becomes "1234.56" before parsing. A dot used as the decimal point is
							// lost: "12.5" reads as 125.
							q += Double.parseDouble(registros.get(i).getImporte().replace(".", "").replace(",", "."));
							quarter = "Q1";
							pivot = registros.get(i).getNombre();
							
							salto = 0;
						} else {
							// salto 1 means the block above already wrote this quarter's subtotal
							// and added it to total_op, so writing it again would count q twice.
							if (salto == 0) {
								// Setear suma del cliente anterior
								r = sheet.createRow(rowNum++);
								r.createCell(5).setCellValue(quarter);
								DecimalFormat df = new DecimalFormat("#.##");
								df.setRoundingMode(RoundingMode.FLOOR);
								r.createCell(6).setCellValue(df.format(q).toString().replace(".", ","));
								
								r = sheet.createRow(rowNum++);
								r.createCell(5).setCellValue(quarter + " en SAP");
								HashMap<String, String> quarts = new HashMap<>();
								String nom = pivot;
								String cadenaNormalize = Normalizer.normalize(nom, Normalizer.Form.NFD);  
								String cadenaSinAcentos = cadenaNormalize.replaceAll("[^\\p{ASCII}]", "");
								
								System.out.println("Resultado Evaluacion: " + cadenaSinAcentos.replace(" ", "").replace(".", "").replace(",", "").replace("-", ""));
								
								quarts = nombres_sap.get(cadenaSinAcentos.replace(" ", "").replace(".", "").replace(",", "").replace("-", ""));
								
								if(quarts != null) {
									r.createCell(6).setCellValue(quarts.get(quarter));
									System.out.println("QUARTER:"+quarter);	
									r.getCell(6).setCellStyle(style_r);
									r.getCell(5).setCellStyle(style_r);
								}
								else {
									r.createCell(6).setCellValue("NO SE ENCONTR\u00c3\u201c");
									r.getCell(6).setCellStyle(style_n);
									r.getCell(5).setCellStyle(style_n);
								}

								total_op += q;
								
								System.out.println("Total Q1: " + total_op + " el q sumado es: " + q);
							} else {
								salto = 0;
							}
							
							// q restarts from this record. total_op still holds the previous
							// name's total, which the TOTAL row below reports.
							q = Double.parseDouble(registros.get(i).getImporte().replace(".", "").replace(",", "."));
							quarter = "Q1";
							pivot = registros.get(i).getNombre();

							r = sheet.createRow(rowNum++);
							r.createCell(5).setCellValue("TOTAL");
							DecimalFormat df = new DecimalFormat("#.##");
							df.setRoundingMode(RoundingMode.FLOOR);
							r.createCell(6).setCellValue(df.format(total_op).toString().replace(".", ","));
							r.getCell(6).setCellStyle(style);
							r.getCell(5).setCellStyle(style);
							
							// A name whose total is below 3005.06 has its whole block removed,
							// from pos_client through the TOTAL row just written. rowNum then
							// rewinds so later rows reuse those indices. XSSFSheet.removeRow
							// empties a row without shifting the rows below it. A kept block
							// advances pos_client and takes the next operacion number. Example:
							// subtotals 1000,00 and 2000,00 total 3000,00, so the block is
							// dropped, while a total of 3005,06 is kept.
							if(total_op < 3005.06) {
								System.out.println("SE ELIMINAR\u00c3?A: " + pos_client + " hasta " + rowNum);
								for (int rm = pos_client; rm < rowNum; rm++) {
									System.out.println("Obteniendo row: " + rm);
									sheet.removeRow(sheet.getRow(rm));
								}
								rowNum = pos_client;
							}
							else {
								pos_client = rowNum;
								operacion++;
							}
							
							// Blank separator row. After a removal it lands at pos_client and so
							// belongs to the next block.
							r = sheet.createRow(rowNum++);
							
							total_op = 0.0;
						
						}
					}
					
					else if (registros.get(i).getFecha().substring(3, 5).equals("04") 
							|| registros.get(i).getFecha().substring(3, 5).equals("05")
							|| registros.get(i).getFecha().substring(3, 5).equals("06")) {
						
						// Same steps as the Q1 branch, for months 04 to 06 labelled Q2.
						if (quarter != "Q2") {
							// Setear suma del cliente anterior
							r = sheet.createRow(rowNum++);
							r.createCell(5).setCellValue(quarter);
							DecimalFormat df = new DecimalFormat("#.##");
							df.setRoundingMode(RoundingMode.FLOOR);
							r.createCell(6).setCellValue(df.format(q).toString().replace(".", ","));
							
							r = sheet.createRow(rowNum++);
							r.createCell(5).setCellValue(quarter + " en SAP");
							HashMap<String, String> quarts = new HashMap<>();
							String nom = pivot;
							String cadenaNormalize = Normalizer.normalize(nom, Normalizer.Form.NFD);  
							String cadenaSinAcentos = cadenaNormalize.replaceAll("[^\\p{ASCII}]", "");
							
							System.out.println("Resultado Evaluacion: " + cadenaSinAcentos.replace(" ", "").replace(".", "").replace(",", "").replace("-", ""));
							
							quarts = nombres_sap.get(cadenaSinAcentos.replace(" ", "").replace(".", "").replace(",", "").replace("-", ""));
							
							if(quarts != null) {
								r.createCell(6).setCellValue(quarts.get(quarter));
								System.out.println("QUARTER:"+quarter);	
								r.getCell(6).setCellStyle(style_r);
								r.getCell(5).setCellStyle(style_r);
							}
							else {
								r.createCell(6).setCellValue("NO SE ENCONTR\u00c3\u201c");
								r.getCell(6).setCellStyle(style_n);
								r.getCell(5).setCellStyle(style_n);
							}

							total_op += q;
							
							System.out.println("Total Q1: " + total_op + " el q sumado es: " + q);

							q = 0.0;
							salto = 1;
						}
						if (pivot.equals(registros.get(i).getNombre())) {
							q += Double.parseDouble(registros.get(i).getImporte().replace(".", "").replace(",", "."));
							quarter = "Q2";
							pivot = registros.get(i).getNombre();
							
							salto = 0;
						} else {
							if (salto == 0) {
								// Setear suma del cliente anterior
								r = sheet.createRow(rowNum++);
								r.createCell(5).setCellValue(quarter);
								DecimalFormat df = new DecimalFormat("#.##");
								df.setRoundingMode(RoundingMode.FLOOR);
								r.createCell(6).setCellValue(df.format(q).toString().replace(".", ","));
								
								r = sheet.createRow(rowNum++);
								r.createCell(5).setCellValue(quarter + " en SAP");
								HashMap<String, String> quarts = new HashMap<>();
								String nom = pivot;
								String cadenaNormalize = Normalizer.normalize(nom, Normalizer.Form.NFD);  
								String cadenaSinAcentos = cadenaNormalize.replaceAll("[^\\p{ASCII}]", "");
								
								System.out.println("Resultado Evaluacion: " + cadenaSinAcentos.replace(" ", "").replace(".", "").replace(",", "").replace("-", ""));
								
								quarts = nombres_sap.get(cadenaSinAcentos.replace(" ", "").replace(".", "").replace(",", "").replace("-", ""));
								
								if(quarts != null) {
									r.createCell(6).setCellValue(quarts.get(quarter));
									System.out.println("QUARTER:"+quarter);	
									r.getCell(6).setCellStyle(style_r);
									r.getCell(5).setCellStyle(style_r);
								}
								else {
									r.createCell(6).setCellValue("NO SE ENCONTR\u00c3\u201c");
									r.getCell(6).setCellStyle(style_n);
									r.getCell(5).setCellStyle(style_n);
								}
								
								total_op += q;
								
								System.out.println("Total Q1: " + total_op + " el q sumado es: " + q);
							} else {
								salto = 0;
							}
							q = Double.parseDouble(registros.get(i).getImporte().replace(".", "").replace(",", "."));
							quarter = "Q2";
							pivot = registros.get(i).getNombre();

							r = sheet.createRow(rowNum++);
							r.createCell(5).setCellValue("TOTAL");
							DecimalFormat df = new DecimalFormat("#.##");
							df.setRoundingMode(RoundingMode.FLOOR);
							r.createCell(6).setCellValue(df.format(total_op).toString().replace(".", ","));
							r.getCell(6).setCellStyle(style);
							r.getCell(5).setCellStyle(style);
							
							if(total_op < 3005.06) {
								System.out.println("SE ELIMINAR\u00c3?A: " + pos_client + " hasta " + rowNum);
								for (int rm = pos_client; rm < rowNum; rm++) {
									System.out.println("Obteniendo row: " + rm);
									sheet.removeRow(sheet.getRow(rm));
								}
								rowNum = pos_client;
							}
							else {
								pos_client = rowNum;
								operacion++;
							}
							
							r = sheet.createRow(rowNum++);
							
							total_op = 0.0;
						
						}
					}
					
					else if (registros.get(i).getFecha().substring(3, 5).equals("07") 
							|| registros.get(i).getFecha().substring(3, 5).equals("08")
							|| registros.get(i).getFecha().substring(3, 5).equals("09")) {
						
						// Same steps as the Q1 branch, for months 07 to 09 labelled Q3.
						if (quarter != "Q3") {
							// Setear suma del cliente anterior
							r = sheet.createRow(rowNum++);
							r.createCell(5).setCellValue(quarter);
							DecimalFormat df = new DecimalFormat("#.##");
							df.setRoundingMode(RoundingMode.FLOOR);
							r.createCell(6).setCellValue(df.format(q).toString().replace(".", ","));
							
							r = sheet.createRow(rowNum++);
							r.createCell(5).setCellValue(quarter + " en SAP");
							HashMap<String, String> quarts = new HashMap<>();
							String nom = pivot;
							String cadenaNormalize = Normalizer.normalize(nom, Normalizer.Form.NFD);  
							String cadenaSinAcentos = cadenaNormalize.replaceAll("[^\\p{ASCII}]", "");
							
							System.out.println("Resultado Evaluacion: " + cadenaSinAcentos.replace(" ", "").replace(".", "").replace(",", "").replace("-", ""));
							
							quarts = nombres_sap.get(cadenaSinAcentos.replace(" ", "").replace(".", "").replace(",", "").replace("-", ""));
							
							if(quarts != null) {
								r.createCell(6).setCellValue(quarts.get(quarter));
								System.out.println("QUARTER:"+quarter);		
								r.getCell(6).setCellStyle(style_r);
								r.getCell(5).setCellStyle(style_r);
							}
							else {
								r.createCell(6).setCellValue("NO SE ENCONTR\u00c3\u201c");
								r.getCell(6).setCellStyle(style_n);
								r.getCell(5).setCellStyle(style_n);
							}

							total_op += q;
							
							System.out.println("Total Q1: " + total_op + " el q sumado es: " + q);
							
							q = 0.0;
							salto = 1;
						}
						if (pivot.equals(registros.get(i).getNombre())) {
							q += Double.parseDouble(registros.get(i).getImporte().replace(".", "").replace(",", "."));
							quarter = "Q3";
							pivot = registros.get(i).getNombre();
							
							salto = 0;
						} else {
							if (salto == 0) {
								// Setear suma del cliente anterior
								r = sheet.createRow(rowNum++);
								r.createCell(5).setCellValue(quarter);
								DecimalFormat df = new DecimalFormat("#.##");
								df.setRoundingMode(RoundingMode.FLOOR);
								r.createCell(6).setCellValue(df.format(q).toString().replace(".", ","));
								
								r = sheet.createRow(rowNum++);
								r.createCell(5).setCellValue(quarter + " en SAP");
								
								HashMap<String, String> quarts = new HashMap<>();
								String nom = pivot;
								String cadenaNormalize = Normalizer.normalize(nom, Normalizer.Form.NFD);  
								String cadenaSinAcentos = cadenaNormalize.replaceAll("[^\\p{ASCII}]", "");
								
								System.out.println("Resultado Evaluacion: " + cadenaSinAcentos.replace(" ", "").replace(".", "").replace(",", "").replace("-", ""));
								
								quarts = nombres_sap.get(cadenaSinAcentos.replace(" ", "").replace(".", "").replace(",", "").replace("-", ""));
								
								if(quarts != null) {
									r.createCell(6).setCellValue(quarts.get(quarter));
									System.out.println("QUARTER:"+quarter);		
									r.getCell(6).setCellStyle(style_r);
									r.getCell(5).setCellStyle(style_r);
								}
								else {
									r.createCell(6).setCellValue("NO SE ENCONTR\u00c3\u201c");
									r.getCell(6).setCellStyle(style_n);
									r.getCell(5).setCellStyle(style_n);
								}
								
								total_op += q;
								
								System.out.println("Total Q1: " + total_op + " el q sumado es: " + q);
							} else {
								salto = 0;
							}
							
							q = Double.parseDouble(registros.get(i).getImporte().replace(".", "").replace(",", "."));
							quarter = "Q3";
							pivot = registros.get(i).getNombre();

							r = sheet.createRow(rowNum++);
							r.createCell(5).setCellValue("TOTAL");
							DecimalFormat df = new DecimalFormat("#.##");
							df.setRoundingMode(RoundingMode.FLOOR);
							r.createCell(6).setCellValue(df.format(total_op).toString().replace(".", ","));
							r.getCell(6).setCellStyle(style);
							r.getCell(5).setCellStyle(style);
							
							if(total_op < 3005.06) {
								System.out.println("SE ELIMINAR\u00c3?A: " + pos_client + " hasta " + rowNum);
								for (int rm = pos_client; rm < rowNum; rm++) {
									System.out.println("Obteniendo row: " + rm);
									sheet.removeRow(sheet.getRow(rm));
								}
								rowNum = pos_client;
							}
							else {
								pos_client = rowNum;
								operacion++;
							}
							
							r = sheet.createRow(rowNum++);
							
							total_op = 0.0;
						
						}
					}
					
					else if (registros.get(i).getFecha().substring(3, 5).equals("10") 
							|| registros.get(i).getFecha().substring(3, 5).equals("11")
							|| registros.get(i).getFecha().substring(3, 5).equals("12")) {
						
						// Same steps as the Q1 branch, for months 10 to 12 labelled Q4.
						if (quarter != "Q4") {
							// Setear suma del cliente anterior
							r = sheet.createRow(rowNum++);
							r.createCell(5).setCellValue(quarter);
							DecimalFormat df = new DecimalFormat("#.##");
							df.setRoundingMode(RoundingMode.FLOOR);
							r.createCell(6).setCellValue(df.format(q).toString().replace(".", ","));
							
							r = sheet.createRow(rowNum++);
							r.createCell(5).setCellValue(quarter + " en SAP");
							
							HashMap<String, String> quarts = new HashMap<>();
							String nom = pivot;
							String cadenaNormalize = Normalizer.normalize(nom, Normalizer.Form.NFD);  
							String cadenaSinAcentos = cadenaNormalize.replaceAll("[^\\p{ASCII}]", "");
							
							System.out.println("Resultado Evaluacion: " + cadenaSinAcentos.replace(" ", "").replace(".", "").replace(",", "").replace("-", ""));
							
							quarts = nombres_sap.get(cadenaSinAcentos.replace(" ", "").replace(".", "").replace(",", "").replace("-", ""));
							
							if(quarts != null) {
								r.createCell(6).setCellValue(quarts.get(quarter));
								System.out.println("QUARTER:"+quarter);	
								r.getCell(6).setCellStyle(style_r);
								r.getCell(5).setCellStyle(style_r);
							}
							else {
								r.createCell(6).setCellValue("NO SE ENCONTR\u00c3\u201c");
								r.getCell(6).setCellStyle(style_n);
								r.getCell(5).setCellStyle(style_n);
							}

							total_op += q;
							
							System.out.println("Total Q1: " + total_op + " el q sumado es: " + q);
							
							q = 0.0;
							salto = 1;
						}
						if (pivot.equals(registros.get(i).getNombre())) {
							q += Double.parseDouble(registros.get(i).getImporte().replace(".", "").replace(",", "."));
							quarter = "Q4";
							pivot = registros.get(i).getNombre();
							
							salto = 0;
						} else {
							if (salto == 0) {
								// Setear suma del cliente anterior
								r = sheet.createRow(rowNum++);
								r.createCell(5).setCellValue(quarter);
								DecimalFormat df = new DecimalFormat("#.##");
								df.setRoundingMode(RoundingMode.FLOOR);
								r.createCell(6).setCellValue(df.format(q).toString().replace(".", ","));
								
								r = sheet.createRow(rowNum++);
								r.createCell(5).setCellValue(quarter + " en SAP");
								
								HashMap<String, String> quarts = new HashMap<>();
								String nom = pivot;
								String cadenaNormalize = Normalizer.normalize(nom, Normalizer.Form.NFD);  
								String cadenaSinAcentos = cadenaNormalize.replaceAll("[^\\p{ASCII}]", "");
								
								System.out.println("Resultado Evaluacion: " + cadenaSinAcentos.replace(" ", "").replace(".", "").replace(",", "").replace("-", ""));
								
								quarts = nombres_sap.get(cadenaSinAcentos.replace(" ", "").replace(".", "").replace(",", "").replace("-", ""));
								
								if(quarts != null) {
									r.createCell(6).setCellValue(quarts.get(quarter));
									System.out.println("QUARTER:"+quarter);		
									r.getCell(6).setCellStyle(style_r);
									r.getCell(5).setCellStyle(style_r);
								}
								else {
									r.createCell(6).setCellValue("NO SE ENCONTR\u00c3\u201c");
									r.getCell(6).setCellStyle(style_n);
									r.getCell(5).setCellStyle(style_n);
								}
								
								total_op += q;
								
								System.out.println("Total Q1: " + total_op + " el q sumado es: " + q);
							} else {
								salto = 0;
							}
							
							q = Double.parseDouble(registros.get(i).getImporte().replace(".", "").replace(",", "."));
							quarter = "Q4";
							pivot = registros.get(i).getNombre();

							r = sheet.createRow(rowNum++);
							r.createCell(5).setCellValue("TOTAL");
							DecimalFormat df = new DecimalFormat("#.##");
							df.setRoundingMode(RoundingMode.FLOOR);
							r.createCell(6).setCellValue(df.format(total_op).toString().replace(".", ","));
							r.getCell(6).setCellStyle(style);
							r.getCell(5).setCellStyle(style);
							
							if(total_op < 3005.06) {
								System.out.println("SE ELIMINAR\u00c3?A: " + pos_client + " hasta " + rowNum);
								for (int rm = pos_client; rm < rowNum; rm++) {
									System.out.println("Obteniendo row: " + rm);
									sheet.removeRow(sheet.getRow(rm));
								}
								rowNum = pos_client;
							}
							else {
								pos_client = rowNum;
								operacion++;
							}
							
							r = sheet.createRow(rowNum++);
							
							total_op = 0.0;
						
						}
					}

					// Every record with a name gets a detail row. One whose month is outside 01 to
					// 12 matches no quarter branch, so it gets a row but adds to no sum.
					r = sheet.createRow(rowNum++);
					r.createCell(0).setCellValue(operacion);
					// Column 1 is "E" for type SV, otherwise "A" for LFR files and "B" for LFE.
					// LFR is tested first, and a name with neither leaves the cell empty.
					if (registros.get(i).getTipo().equals("SV")) {
						r.createCell(1).setCellValue("E");
					} 
					else if(name.contains("LFR")) {
						r.createCell(1).setCellValue("A");
					}
					else if(name.contains("LFE")) {
						r.createCell(1).setCellValue("B");
					}
					
					String nom = registros.get(i).getNombre();
					String cadenaNormalize = Normalizer.normalize(nom, Normalizer.Form.NFD);  
					String cadenaSinAcentos = cadenaNormalize.replaceAll("[^\\p{ASCII}]", "");
					String nombre_clean = cadenaSinAcentos.replace(" ", "").replace(".", "").replace(",", "").replace("-", "");
					// The province comes from the control sheet by the same normalized key. It is
					// blue when found and gets the red marker otherwise.
					if(provincia_sap.get(nombre_clean) != null) {
						r.createCell(2).setCellValue(provincia_sap.get(nombre_clean));
						r.getCell(2).setCellStyle(style_r);
					}
					else {
						r.createCell(2).setCellValue("NO SE ENCONTR\u00c3\u201c");
						r.getCell(2).setCellStyle(style_n);
					}
					r.createCell(3).setCellValue(registros.get(i).getNif());
					r.createCell(4).setCellValue(registros.get(i).getNombre());
					r.createCell(5).setCellValue(registros.get(i).getFecha());
					r.createCell(6).setCellValue(registros.get(i).getImporte());
					r.createCell(7).setCellValue(registros.get(i).getTipo());
					r.createCell(8).setCellValue(registros.get(i).getPais());
					r.createCell(9).setCellValue(registros.get(i).getDocumento());
					// Types ZI and RH also get "ISP" in column 10.
					if (registros.get(i).getTipo().equals("ZI") || registros.get(i).getTipo().equals("RH")) {
						r.createCell(10).setCellValue("ISP");
					}
				}
				
			}

			// Ultimo Cliente
			r = sheet.createRow(rowNum++);
			// Closes the last name with its final quarter subtotal and control figure, which the
			// loop only writes on a change.
			r.createCell(5).setCellValue(quarter);
			DecimalFormat df = new DecimalFormat("#.##");
			df.setRoundingMode(RoundingMode.FLOOR);
			r.createCell(6).setCellValue(df.format(q).toString().replace(".", ","));
			
			r = sheet.createRow(rowNum++);
			r.createCell(5).setCellValue(quarter + " en SAP");
			
			HashMap<String, String> quarts = new HashMap<>();
			String nom = pivot;
			String cadenaNormalize = Normalizer.normalize(nom, Normalizer.Form.NFD);  
			String cadenaSinAcentos = cadenaNormalize.replaceAll("[^\\p{ASCII}]", "");
			
			System.out.println("Resultado Evaluacion: " + cadenaSinAcentos.replace(" ", "").replace(".", "").replace(",", "").replace("-", ""));
			
			quarts = nombres_sap.get(cadenaSinAcentos.replace(" ", "").replace(".", "").replace(",", "").replace("-", ""));
			
			if(quarts != null) {
				r.createCell(6).setCellValue(quarts.get(quarter));
				System.out.println("QUARTER:"+quarter);		
				r.getCell(6).setCellStyle(style_r);
				r.getCell(5).setCellStyle(style_r);
			}
			else {
				r.createCell(6).setCellValue("NO SE ENCONTR\u00c3\u201c");
				r.getCell(6).setCellStyle(style_n);
				r.getCell(5).setCellStyle(style_n);
			}
			
			r = sheet.createRow(rowNum++);
			r.createCell(5).setCellValue("TOTAL");
			df = new DecimalFormat("#.##");
			df.setRoundingMode(RoundingMode.FLOOR);
			r.createCell(6).setCellValue(df.format(q).toString().replace(".", ","));
			// The last name's final quarter was never folded into total_op, so q is added here for
			// the TOTAL cell.
			Double total_op_temp = total_op + q;
			r.createCell(6).setCellValue(df.format(total_op_temp).toString().replace(".", ","));
			r.getCell(6).setCellStyle(style);
			r.getCell(5).setCellStyle(style);
			
			System.out.println("Validaci\u00c3\u00b3n total final: " + total_op);
			
			if(total_op < 3005.06) {
				System.out.println("SE ELIMINAR\u00c3?A: " + pos_client + " hasta " + rowNum);
				for (int rm = pos_client; rm < rowNum; rm++) {
					System.out.println("Obteniendo row: " + rm + " de " + sheet.getLastRowNum());
					if(sheet.getRow(rm) == null)
						System.out.println("Nulo");
					else
						System.out.println("NoNULL");
					
					sheet.removeRow(sheet.getRow(rm));
				}
			}
			
			// Removes the placeholder subtotal rows written for the first record while quarter was
			// still "". The rows are emptied, not shifted.
			sheet.removeRow(sheet.getRow(6));
			sheet.removeRow(sheet.getRow(7));
			// r is the last TOTAL row, whose last cell is column 6. getLastCellNum is therefore 7,
			// and columns 1 to 6 are sized.
			for (int i = 1; i < r.getLastCellNum(); i++) {
				sheet.autoSizeColumn(i);
			}

			ClassLoader classLoader = getClass().getClassLoader();
			File file = new File("../347/Modelos/", name.substring(0, name.lastIndexOf(".")) + "_PROCESADO" + ".xlsx");
			
			resultado += "<td style=\"text-align: center;background-color:#6B85E9\">" + file.getAbsolutePath() + "</td></tr>";
			resultados += resultado;

			FileOutputStream fileOut = null;
			// If the output file cannot be opened, the error is only printed. fileOut stays null,
			// and fileOut.close() below throws NullPointerException.
			try {
				fileOut = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			try {
				diario.write(fileOut);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Cierres de archivos
			try {
				fileOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				diario.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			file2.close();
			
			workbook.close();

		}
		// Returns a new Totales; nothing from this run is set on it.
		Totales t = new Totales();
		return t;
	}

	/**
	 * Canonical paths resolve "..", "." and symbolic links before comparing. Path.startsWith
	 * compares whole path elements, so "../347/InputX/a" does not count as inside "../347/Input".
	 * Throws IOException when target lies outside base, and the canonical lookups can throw it
	 * too.
	 */
	private static void checkInside(File base, File target) throws IOException {
		if (!target.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath())) {
			throw new IOException("Ruta fuera de la carpeta base: " + target.getPath());
		}
	}
	
}
