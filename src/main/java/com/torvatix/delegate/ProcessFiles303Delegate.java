/*
 * Reads invoice books, sums-and-balances books and one control workbook from Camunda process
 * variables. For each LFR book it fills the matching sheets of the control workbook with totals
 * and builds a separate "349" workbook, and it then writes every workbook back as a file variable.
 * Each LFR book is paired by name with an LFE book and a sums book: "LFR" in its name is swapped
 * for "LFE" or for "Sumas y Saldos IMPTOS". GenerateFileService parses the books and turns amount
 * strings into doubles. The CIF catalog is searched for each 349 record whose status is "NO
 * CONSTA". When INDEXP is set, the DOCUMENTP_ books replace the first set and are read through a
 * different extraction path.
 */
package com.torvatix.delegate;

import com.torvatix.entities.CifCatalog;
import com.torvatix.model.RFiles;
import com.torvatix.model.Registros;
import com.torvatix.model.Totales;
import com.torvatix.repositories.CifCatalogRepository;
import com.torvatix.services.GenerateFileService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.JavaDelegate;
import org.camunda.bpm.engine.variable.Variables;
import org.camunda.bpm.engine.variable.value.FileValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as the Spring bean "processFiles", so a process model can refer to it by that name.
 * Its fields are only injected services, and all working data lives in locals of execute.
 */
@Service("processFiles")
public class ProcessFiles303Delegate implements JavaDelegate {
	private static final Logger LOGGER = LoggerFactory.getLogger(ProcessFiles303Delegate.class);
	
	/**
	 * Parses books into 349 records and totals, reads sums books into a label-to-amount map, and
	 * converts amount strings to doubles through getDouble.
	 */
	@Autowired
	GenerateFileService fileService;
	
	/**
	 * Searched with findAll once for every 349 or rectification record whose status is "NO
	 * CONSTA".
	 */
	@Autowired
	CifCatalogRepository cifCatalog;
	
	/**
	 * INDEX, INDEXSUMS and INDEXCTRL must be set as Integers, because null bounds throw when
	 * unboxed in the loop tests. DOCUMENTCTRL_0 and NAMECTRL_0 must also exist. INDEXCTRL is only
	 * logged, and only control file 0 is read. On success the method sets documento0, lf0…,
	 * lf3490…, lf_name, count, lf_349_name and count349.
	 */
	@Override
	public void execute(DelegateExecution execution) throws Exception {
		// Totals of the most recently parsed book. Each parse replaces it, and its maps are copied
		// into the per-book totals.
		Totales t = new Totales();
		String noConsta = "";
		List <CifCatalog> cifFind = new ArrayList<>();
		ArrayList<XSSFWorkbook> procesados = new ArrayList<>();
		ArrayList<XSSFWorkbook> procesados_349 = new ArrayList<>();
		ArrayList<String> procesados_349_names = new ArrayList<>();
		ArrayList<String> procesados_name = new ArrayList<>();
		// Maps column-1 labels of control rows to amount strings from the sums book. It is
		// replaced for each LFR book and read only in the marker section.
		HashMap<String, String> validation = new HashMap<String, String>();
		ArrayList<byte[]> lfr = new ArrayList<>();
		ArrayList<String> lfr_name = new ArrayList<>();
		// Keyed by file name, so the LFE partner of an LFR book is found by swapping "LFR" for
		// "LFE" in the name. A duplicate name keeps the last bytes stored.
		HashMap<String, byte[]> lfe = new HashMap<String, byte[]>();
		// Sums books, also keyed by file name and looked up by the same kind of name swap.
		HashMap<String, byte[]> sumas = new HashMap<String, byte[]>();
		ArrayList<byte[]> controles = new ArrayList<>();
		ArrayList<String> met303 = new ArrayList<>();
		Workbook controlWorkbook = null;
		XSSFWorkbook w349 = null;
		String controles_name = "";
		String complementaria_name = "";
		XSSFRow r;
		String rp_sum = "";
		String rf_sum = "";
		String sumas_file = "";
		String resultado = "";
		String resultados = "";
		Integer indp = 0;
		Integer ind = (Integer)execution.getVariable("INDEX");
		Integer ind_sums = (Integer)execution.getVariable("INDEXSUMS");
		Integer ind_ctrl = (Integer)execution.getVariable("INDEXCTRL");

		LOGGER.info("Extrayendo libros de facturas: " + ind);
		LOGGER.info("Extrayendo archivos de sumas: " + ind_sums);
		LOGGER.info("Extrayendo archivos de control: " + ind_ctrl);
		// Names containing "LFR" go to the ordered lfr list, and every other name goes to the lfe
		// map. For example, "A_LFR_B.xlsx" is added to the list, and its partner "A_LFE_B.xlsx" is
		// stored in the map.
		for (int fi = 0; fi < ind; fi++) {
			byte[] byteArrInStrm = (byte[]) execution.getVariable("DOCUMENT_" + fi);
			String file_name = execution.getVariable("NAME_" + fi).toString();
			if(file_name.contains("LFR")) {
				lfr.add(byteArrInStrm);
				lfr_name.add(file_name);
			} else {
				lfe.put(file_name, byteArrInStrm);
			}
		}
		for (int fi = 0; fi < ind_sums; fi++) {
			byte[] byteArrInStrm = (byte[])execution.getVariable("DOCUMENTSUMS_" + fi);
			String file_name = execution.getVariable("NAMESUMS_" + fi).toString();
			sumas.put(file_name, byteArrInStrm);
		}
		// Only control index 0 is used, so exactly one control workbook is processed and
		// published.
		byte[] byteArrInStrm = (byte[])execution.getVariable("DOCUMENTCTRL_0");
		String file_name = execution.getVariable("NAMECTRL_0").toString();
		controles.add(byteArrInStrm);
		controles_name = file_name;
		// In update mode the books read above are discarded and the DOCUMENTP_ set takes their
		// place. indp > 0 later selects the extraction path. If INDEXP is 0, the lists stay empty,
		// no book is processed, and the control workbook is published unchanged.
		if(execution.getVariable("INDEXP") != null) {
			indp = (Integer)execution.getVariable("INDEXP");
			lfr = new ArrayList<>();
			lfr_name = new ArrayList<>();
			lfe = new HashMap<String, byte[]>();
			for (int fi = 0; fi < indp; fi++) {
				byteArrInStrm = (byte[]) execution.getVariable("DOCUMENTP_" + fi);
				file_name = execution.getVariable("NAMEP_" + fi).toString();
				if(file_name.contains("LFR")) {
					lfr.add(byteArrInStrm);
					lfr_name.add(file_name);
				} else {
					lfe.put(file_name, byteArrInStrm);
				}
				LOGGER.info("Actualización de archivos:" + file_name);
			}
		} 
		// POI and IO exceptions are logged and rethrown. No output variable is set when one
		// escapes.
		try {
			// Parsed once and updated in place for all LFR books. Each book writes only into
			// sheets whose names contain its name_v.
			controlWorkbook = WorkbookFactory.create(new ByteArrayInputStream(controles.get(0)));
			for (int fi = 0; fi < lfr.size(); fi++) {
				// Code-to-amount maps filled from both books of the pair. The LFE maps are added
				// second, so they overwrite LFR values under a duplicate key.
				HashMap<String, String> totales = new HashMap<String, String>();
				HashMap<String, String> totales_iva = new HashMap<String, String>();
				// Maps each non-empty column-3 label of the control sheet to its row index. It is
				// filled as rows are visited and shared across sheets of this book. A label that
				// was never seen makes casilla.get return null, and using that null as a row index
				// throws.
				HashMap<String, Integer> casilla = new HashMap<String, Integer>();
				// One fresh 349 workbook per LFR book, added to procesados_349 at the end of the
				// iteration.
				w349 = new XSSFWorkbook();
				ArrayList<Registros> rectificaciones = new ArrayList<>();
				ArrayList<Registros> d1349 = new ArrayList<>();
				ArrayList<Registros> lfe349 = new ArrayList<>();
				ArrayList<Registros> zx349 = new ArrayList<>();
				RFiles rfiles = new RFiles();
				String subname_v = "", name_v = "";
				// The update path takes the 349 records from extract349 and the totals from
				// calculateTotal, and publishes each book as it was read. The other path gets the
				// processed workbook, the records and the totals from one generateFile303 call.
				if(indp > 0) {
					LOGGER.info("Actualización de archivos ...");
					LOGGER.info("Procesamiento 349 de archivo:" + lfr_name.get(fi));
					rfiles = fileService.extract349(lfr.get(fi), lfr_name.get(fi));
					LOGGER.info("Fin de procesamiento 349 de archivo:" + lfr_name.get(fi));
					// The LFR bytes are opened again as an XSSF package, and this unchanged
					// workbook is what gets published as the processed book.
					XSSFWorkbook wb = new XSSFWorkbook(OPCPackage.open(new ByteArrayInputStream(lfr.get(fi))));
					d1349.addAll(rfiles.getD1349());
					zx349.addAll(rfiles.getZx349());
					procesados.add(wb);
					procesados_name.add(lfr_name.get(fi));
					t = fileService.calculateTotal(lfr.get(fi), lfr_name.get(fi));
					totales.putAll(t.getTotales());
					totales_iva.putAll(t.getTotales_iva());
					LOGGER.info("Procesamiento 349 de archivo:" + lfr_name.get(fi).replace("LFR","LFE"));
					// If no LFE partner exists, lfe.get returns null and the ByteArrayInputStream
					// constructor throws NullPointerException.
					wb = new XSSFWorkbook(OPCPackage.open(new ByteArrayInputStream(lfe.get(lfr_name.get(fi).replace("LFR","LFE")))));
					rfiles = fileService.extract349(lfe.get(lfr_name.get(fi).replace("LFR","LFE")), lfr_name.get(fi).replace("LFR","LFE"));
					LOGGER.info("Fin de procesamiento 349 de archivo:" + lfr_name.get(fi).replace("LFR","LFE"));
					d1349.addAll(rfiles.getD1349());
					zx349.addAll(rfiles.getZx349());
					t = fileService.calculateTotal(lfe.get(lfr_name.get(fi).replace("LFR","LFE")), lfr_name.get(fi).replace("LFR","LFE"));
					procesados.add(wb);
					procesados_name.add(lfr_name.get(fi).replace("LFR","LFE"));
					totales.putAll(t.getTotales());
					totales_iva.putAll(t.getTotales_iva());
					LOGGER.info("Extracción en Sumas y Saldos:" + (lfr_name.get(fi).replace("LFR","Sumas y Saldos IMPTOS")).replace("_PROCESADO",""));
					LOGGER.info("Nombre del archivo:" + lfr_name.get(fi));
					// The sums-book name also has "_PROCESADO" removed, so an update-path name
					// still finds its sums book.
					validation = fileService.getSums(sumas.get((lfr_name.get(fi).replace("LFR", "Sumas y Saldos IMPTOS")).replace("_PROCESADO", "")), (lfr_name.get(fi).replace("LFR", "Sumas y Saldos IMPTOS")).replace("_PROCESADO", ""));
					// Example: for "A_LFR_0003_PROCESADO.xlsx", the substring from 1 up to the
					// last "_" is "_LFR_0003", and the text after its last "_" gives name_v
					// "0003".
					subname_v = lfr_name.get(fi).substring(1, lfr_name.get(fi).lastIndexOf("_"));
					name_v = subname_v.substring(subname_v.lastIndexOf("_") + 1, subname_v.length());
				} else {
					LOGGER.info("Procesamiento de archivo:" + lfr_name.get(fi));
					rfiles = fileService.generateFile303(lfr.get(fi), lfr_name.get(fi));
					LOGGER.info("Fin de procesamiento de archivo:" + lfr_name.get(fi));
					d1349.addAll(rfiles.getD1349());
					zx349.addAll(rfiles.getZx349());
					t = rfiles.getTotales();
					procesados.add(rfiles.getRfiles());
					procesados_name.add(lfr_name.get(fi));
					totales.putAll(t.getTotales());
					totales_iva.putAll(t.getTotales_iva());
					LOGGER.info("Procesamiento de archivo:" + lfr_name.get(fi).replace("LFR","LFE"));
					rfiles = fileService.generateFile303(lfe.get(lfr_name.get(fi).replace("LFR","LFE")), lfr_name.get(fi).replace("LFR","LFE"));
					LOGGER.info("Fin de procesamiento de archivo:" + lfr_name.get(fi).replace("LFR","LFE"));
					d1349.addAll(rfiles.getD1349());
					zx349.addAll(rfiles.getZx349());
					t = rfiles.getTotales();
					procesados.add(rfiles.getRfiles()); 
					procesados_name.add(lfr_name.get(fi).replace("LFR","LFE"));
					totales.putAll(t.getTotales());
					totales_iva.putAll(t.getTotales_iva());
					LOGGER.info("Extracción en Sumas y Saldos:" + lfr_name.get(fi).replace("LFR","Sumas y Saldos IMPTOS"));
					validation = fileService.getSums(sumas.get(lfr_name.get(fi).replace("LFR","Sumas y Saldos IMPTOS")), lfr_name.get(fi).replace("LFR","Sumas y Saldos IMPTOS"));
					// Example: for "A_LFR_0003.xlsx", the text between the last "_" and the last
					// "." gives name_v "0003".
					name_v = lfr_name.get(fi).substring(lfr_name.get(fi).lastIndexOf("_") + 1, lfr_name.get(fi).lastIndexOf("."));
				}
				DataFormatter formatter3 = new DataFormatter();
				int sheets = controlWorkbook.getNumberOfSheets();
				LOGGER.info("Procesamiento de archivo de Control");
				LOGGER.info("Sheet: " + name_v);
				for (int sh = 0; sh < sheets; sh++) {
					// Every sheet whose name contains name_v is filled, not only the first match.
					if (controlWorkbook.getSheetName(sh).contains(name_v)) {
						Sheet s2 = controlWorkbook.getSheetAt(sh);
						int rowcount2 = s2.getLastRowNum();
						LOGGER.info("Rows a procesar:" + rowcount2);
						Integer pos = 0;
						// Characters 4–5 of the book name give the month. "07" gives pos 7. "1T"
						// contains T, so only character 4 is parsed, giving pos 1. The value
						// written is in column pos + 3. For example, pos 7 writes column 10, and
						// the first-quarter form "1T" writes column 4.
						if (lfr_name.get(fi).substring(4, 6).contains("T")) {
							pos = Integer.parseInt(lfr_name.get(fi).substring(4, 5));
						} else {
							pos = Integer.parseInt(lfr_name.get(fi).substring(4, 6));
						}
						LOGGER.info("Mes: " + pos);
						// sap switches on at the marker row and stays on for the rest of the
						// sheet. no_write is on between the two section headings. lfr_val records
						// that some column-2 cell read exactly "LFR". The d1 toggles alternate
						// D1/C4 suffixes and persist across rows of the sheet.
						int sap = 0;
						int no_write = 0;
						int d1 = 0, d1_iva = 0, lfr_val = 0;
						// Scans zero-based rows 9 through getLastRowNum inclusive and skips rows
						// that do not exist.
						for (int row2 = 9; row2 <= rowcount2; row2++) {
							if (s2.getRow(row2) != null) {
								if (formatter3.formatCellValue(s2.getRow(row2).getCell(2)).equals("LFR")) {
									lfr_val = 1;
								}
								
								if (!formatter3.formatCellValue(s2.getRow(row2).getCell(3)).equals("")) {
									casilla.put(formatter3.formatCellValue(s2.getRow(row2).getCell(3)), row2);
								}
								// Rows from the "OPERACIONES REALIZADAS" heading up to just before
								// the "TOTAL VOLUMEN" row are left unfilled. The closing row is
								// itself filled, because the flag is cleared before the write
								// check.
								if (formatter3.formatCellValue(s2.getRow(row2).getCell(1)).contains("OPERACIONES REALIZADAS EN EL EJERCICIO")) {
									no_write = 1;
								}
								if (formatter3.formatCellValue(s2.getRow(row2).getCell(1)).contains("TOTAL VOLUMEN DE OPERACIONES")) {
									no_write = 0;
								}
								// The marker row itself is never written. Every later row of the
								// sheet goes through the validation branch.
								if (formatter3.formatCellValue(s2.getRow(row2).getCell(4)).contains("SAP")) {
									sap = 1;
									LOGGER.info("SAP Sections ... ");
								} else {
									if (sap == 0 && no_write == 0) {
										pos = 0;
										if (lfr_name.get(fi).substring(4, 6).contains("T")) {
											pos = Integer.parseInt(lfr_name.get(fi).substring(4, 5));
										} else {
											pos = Integer.parseInt(lfr_name.get(fi).substring(4, 6));
										}
										// A formula row needs a non-blank column 2, and its month
										// cell must be blank. Cells that already hold a value keep
										// it.
										if ((formatter3.formatCellValue(s2.getRow(row2).getCell(2)) != null) && (!"".equals(formatter3.formatCellValue(s2.getRow(row2).getCell(2)))) && ((formatter3.formatCellValue(s2.getRow(row2).getCell(pos + 3)) == null) || ("".equals(formatter3.formatCellValue(s2.getRow(row2).getCell(pos + 3)))))) {
											// Column 2 holds codes joined by "+", for example
											// "A1+B2". Each part is looked up in the totals and
											// added to val.
											String[] parts = formatter3.formatCellValue(s2.getRow(row2).getCell(2)).split("\\+");
											Double val = 0.0d, vald1 = 0.0d, calculo = 0.0d;
											// CREATE_NULL_AS_BLANK creates the month cell when it
											// is missing, so the value can always be set.
											Cell cell2Update = s2.getRow(row2).getCell(pos + 3, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
											for (int i = 0; i < parts.length; i++) {
												// Rows whose column-1 label contains "Cuota" sum
												// totales_iva amounts. All other rows sum totales
												// amounts, and a missing code counts as 0.
												if (formatter3.formatCellValue(s2.getRow(row2).getCell(1)).contains("Cuota")) {
													if (!parts[i].contains("D1") && !parts[i].contains("C4")) {
														if (totales.get(parts[i]) != null) {
															LOGGER.info("TOTALES:" + totales_iva.get(parts[i]));
															calculo = fileService.getDouble(totales_iva.get(parts[i]));
														} else {
															calculo = 0.0d;
														}
													} else {
														// D1 and C4 parts read the key with "2" appended,
														// then the next such part reads it with "1", and so
														// on alternately. For "D1+C4" starting at 0, D1
														// reads "D12", C4 reads "C41", and the toggle is
														// back at 0. If the lookup leads to
														// NullPointerException, the part counts as 0 and the
														// toggle still flips.
														if (d1_iva == 0) {
															try {
																calculo = fileService.getDouble(totales_iva.get(parts[i] + "2"));
																d1_iva = 1;
															} catch (NullPointerException e) {
																LOGGER.error("D1 IVA: NO SE ENCONTRÓ " + parts[i]);
																calculo = 0.0d;
																d1_iva = 1;
															}
														} else {
															try {
																calculo = fileService.getDouble(totales_iva.get(parts[i] + "1"));
																d1_iva = 0;
															} catch (NullPointerException e) {
																LOGGER.error("D1 IVA: NO SE ENCONTRÓ " + parts[i]);
																calculo = 0.0d;
																d1_iva = 0;
															}
														}
													}

													val = val + calculo;

												} else {
													if ((!parts[i].contains("D1")) && (!parts[i].contains("C4"))) {
														if (totales.get(parts[i]) != null) {
															LOGGER.info("TOTALES:" + totales.get(parts[i]));
															calculo = fileService.getDouble(totales.get(parts[i]));
														} else {
															calculo = 0.0d;
														}
													} else {
														if (d1 == 0) {
															try {
																calculo = fileService.getDouble(
																		totales.get(parts[i] + "2"));
																d1 = 1;
															} catch (NullPointerException e) {
																LOGGER.error("D1 IVA: NO SE ENCONTRÓ " + parts[i]);
																calculo = 0.0d;
																d1 = 1;
															}

														} else {
															try {
																calculo = fileService.getDouble(
																		totales.get(parts[i] + "1"));
																d1 = 0;
															} catch (NullPointerException e) {
																LOGGER.error("D1 IVA: NO SE ENCONTRÓ " + parts[i]);
																calculo = 0.0d;
																d1 = 0;
															}

														}
													}
													val = val + calculo;
												}
												// The cell is rewritten after every part, so it ends
												// holding the full sum. The two branches differ only
												// in logging.
												if ((formatter3.formatCellValue(s2.getRow(row2).getCell(2)).contains("D1+C4")) && lfr_val == 1) {
													LOGGER.info("FORMULA: " + formatter3.formatCellValue(s2.getRow(row2).getCell(2)) + " LFR VAL: " + lfr_val);
													cell2Update.setCellValue(val);
													LOGGER.info("VAL: " + val);
												} else {
													cell2Update.setCellValue(val);
												}
												
											}
										}

									} else if (sap == 1) {
										String val_s = "";
										Double val_d1 = 0.0d;
										Double val_d2 = 0.0d;
										pos = 0;
										if (lfr_name.get(fi).substring(4, 6).contains("T")) {
											pos = Integer.parseInt(lfr_name.get(fi).substring(4, 5));
										} else {
											pos = Integer.parseInt(lfr_name.get(fi).substring(4, 6));
										}
										Cell cell2Update = s2.getRow(row2).getCell(pos + 3);
										val_s = validation.get(formatter3.formatCellValue(s2.getRow(row2).getCell(1)));
										if (cell2Update != null) {
											if(val_s == null) {
												cell2Update.setCellValue("");
											} else {
												cell2Update.setCellValue(fileService.getDouble(val_s));
												// For a "472006" label on a sheet whose name_v
												// contains "0003", the raw amount string is also
												// copied to the row labelled "63" when it has a "-",
												// and to the row labelled "75" otherwise.
												if((formatter3.formatCellValue(s2.getRow(row2).getCell(1)).contains("472006")) && (name_v.contains("0003"))) {
													if(val_s.contains("-")) {
														s2.getRow(casilla.get("63")).getCell(pos + 3).setCellValue(val_s);
													} else {
														s2.getRow(casilla.get("75")).getCell(pos + 3).setCellValue(val_s);
													}
												}		
											}
										}
									}
								}
							}
						}
					}
				}
				LOGGER.info("Fin de procesamiento de archivo de Control");
				LOGGER.info("Inicia procesamiento Módulo 349...");
				LOGGER.info("Ordenamiento D1 349...");
				// Sorting by name places each client's records next to each other for grouping.
				// Collections.sort is stable, so records with the same name keep their extraction
				// order.
				Collections.sort(d1349, Comparator.comparing(regs -> regs.getNombre()));
				LOGGER.info("Ordenamiento ZX 349...");
				Collections.sort(zx349, Comparator.comparing(regs -> regs.getNombre()));

				// Three parallel arrays give red, green and blue at each index. Index 0 colors the
				// headers, 1 colors t_style2, 2 colors t_style3 and 3 colors t_style.
				int[] code_val = new int[] { 255, 249, 133, 245, 115, 203, 229, 246, 183, 52, 210, 229, 175 };
				int[] code_val_1 = new int[] { 242, 231, 193, 183, 198, 67, 231, 221, 149, 152, 180, 152, 122 };
				int[] code_val_2 = new int[] { 0, 159, 233, 177, 182, 53, 233, 204, 11, 219, 222, 102, 197 };
				XSSFSheet s349 = w349.createSheet("349");
				DataFormatter formatter = new DataFormatter();
				int rowNum = 0;
				int arr_pos = 0;
				XSSFWorkbook w303;
				// procesados grows across iterations, so its last entry is the LFE book of the
				// current pair, and its first rows supply the 349 header text.
				w303 = procesados.get(procesados.size() - 1);
				Sheet s303 = w303.getSheetAt(0);
				XSSFCellStyle t_style = w349.createCellStyle();
				XSSFCellStyle h_style = w349.createCellStyle();
				XSSFCellStyle val_style = w349.createCellStyle();
				h_style.setFillForegroundColor(new XSSFColor(new java.awt.Color(code_val[0], code_val_1[0], code_val_2[0])));
				h_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				r = s349.createRow(rowNum++);
				r.setRowStyle(h_style);

				// With no row 0, three blank header rows are written. Otherwise cells A1, A2 and
				// C3 are copied, which assumes rows 1 and 2 exist whenever row 0 does.
				if (s303.getRow(0) == null) {
					r.createCell(0).setCellValue("");
					r.getCell(0).setCellStyle(h_style);
					r = s349.createRow(rowNum++);
					r.setRowStyle(h_style);
					r.createCell(0).setCellValue("");
					r.getCell(0).setCellStyle(h_style);
					r = s349.createRow(rowNum++);
					r.setRowStyle(h_style);
					r.createCell(2).setCellValue("");
					r.getCell(2).setCellStyle(h_style);
				} else {
					r.createCell(0).setCellValue(formatter.formatCellValue(s303.getRow(0).getCell(0)));
					r.getCell(0).setCellStyle(h_style);
					r = s349.createRow(rowNum++);
					r.setRowStyle(h_style);
					r.createCell(0).setCellValue(formatter.formatCellValue(s303.getRow(1).getCell(0)));
					r.getCell(0).setCellStyle(h_style);
					r = s349.createRow(rowNum++);
					r.setRowStyle(h_style);
					r.createCell(2).setCellValue(formatter.formatCellValue(s303.getRow(2).getCell(2)));
					r.getCell(2).setCellStyle(h_style);
				}
				// Column-title row at index 3, so records start at row 4. That is also the
				// starting value of last_total.
				r = s349.createRow(rowNum++);
				r.setRowStyle(h_style);
				r.createCell(1).setCellValue("Operación");
				r.createCell(2).setCellValue("Código");
				r.createCell(3).setCellValue("Fecha doc.");
				r.createCell(4).setCellValue("Fe.contab.");
				r.createCell(5).setCellValue("FechaDecl");
				r.createCell(6).setCellValue("Referencia");
				r.createCell(7).setCellValue("N.I.F.1");
				r.createCell(8).setCellValue("N.I.F en Catálogo");
				r.createCell(9).setCellValue("Cliente en Catálogo");
				r.createCell(10).setCellValue("Validación en VIES");
				r.createCell(11).setCellValue("Acreedor");
				r.createCell(12).setCellValue("Nom.interl.comercial");
				r.createCell(13).setCellValue("Importe base");
				r.createCell(14).setCellValue("II");
				r.createCell(15).setCellValue("Tipo");
				r.createCell(16).setCellValue("Descripción");
				r.createCell(17).setCellValue("País");
				r.createCell(18).setCellValue("Siglas país");
				r.createCell(19).setCellValue("Nº doc.");
				r.getCell(1).setCellStyle(h_style);
				r.getCell(2).setCellStyle(h_style);
				r.getCell(3).setCellStyle(h_style);
				r.getCell(4).setCellStyle(h_style);
				r.getCell(5).setCellStyle(h_style);
				r.getCell(6).setCellStyle(h_style);
				r.getCell(7).setCellStyle(h_style);
				r.getCell(8).setCellStyle(h_style);
				r.getCell(9).setCellStyle(h_style);
				r.getCell(10).setCellStyle(h_style);
				r.getCell(11).setCellStyle(h_style);
				r.getCell(12).setCellStyle(h_style);
				r.getCell(13).setCellStyle(h_style);
				r.getCell(14).setCellStyle(h_style);
				r.getCell(15).setCellStyle(h_style);
				r.getCell(16).setCellStyle(h_style);
				r.getCell(17).setCellStyle(h_style);
				r.getCell(18).setCellStyle(h_style);
				r.getCell(19).setCellStyle(h_style);

				// Only one code is listed, so the code loop below runs once and keeps the records
				// whose lf contains "LFE".
				String[] codigos = { "LFE" };
				Double sum349 = 0.0d;
				int last_total = 4;
				int op = 0; // Veces que aparece un cliente
				XSSFCellStyle t_style3 = w349.createCellStyle();
				t_style3.setFillForegroundColor(new XSSFColor(new java.awt.Color(code_val[2], code_val_1[2], code_val_2[2])));
				t_style3.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				XSSFCellStyle t_style2 = w349.createCellStyle();
				t_style2.setFillForegroundColor(new XSSFColor(new java.awt.Color(code_val[1], code_val_1[1], code_val_2[1])));
				t_style2.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				t_style.setFillForegroundColor(new XSSFColor(new java.awt.Color(code_val[3], code_val_1[3], code_val_2[3])));
				t_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				// The placeholder name and the nonzero start make the first record open a new
				// group without removing anything, unless its name is exactly "a".
				String nombre = "a";
				Double sum_tot = 1.0d;
				int rango = 0;
				// lfe349 holds the D1 records in name order followed by the ZX records in name
				// order. It is not sorted again, so a name found in both lists forms two groups.
				for (int i = 0; i < d1349.size(); i++) {
					if (d1349.get(i).getLf().contains("LFE")) {
						lfe349.add(d1349.get(i));
					}
				}
				for (int i = 0; i < zx349.size(); i++) {
					if (zx349.get(i).getLf().contains("LFE")) {
						lfe349.add(zx349.get(i));
					}
				}
				// Removes every run of same-name records whose amounts sum to exactly zero. Trace
				// for A(10), A(-10), B(5): at B the sum is 0, the two A records are removed, i
				// returns to 0, and B opens the next group.
				for (int i = 0; i < lfe349.size(); i++) {

					if (lfe349.get(i).getNombre().equals(nombre)) {
						sum_tot = sum_tot + fileService.getDouble(lfe349.get(i).getImporte());
					} else {
						if (sum_tot == 0) {
							for (int j = rango; j < i; j++) {
								lfe349.remove(rango);
							}
							i = rango;
						}

						rango = i;

						sum_tot = fileService.getDouble(lfe349.get(i).getImporte());
						nombre = lfe349.get(i).getNombre();
					}
				}
				// The last group has no name change after it, so it is checked here.
				if (sum_tot == 0) {
					while (lfe349.size() > rango) {
						lfe349.remove(rango);
					}
				}
				// Records whose amount has no "-" move to rectificaciones. i-- revisits the index
				// after each removal, so the record that shifts into it is not skipped.
				for (int i = 0; i < lfe349.size(); i++) {
					if (!lfe349.get(i).getImporte().contains("-") && lfe349.get(i).getLf().contains("LFE")) {
						LOGGER.info("Retención detectada: " + lfe349.get(i).getNombre() + "::" + lfe349.get(i).getImporte() + "::" + lfe349.get(i).getTipo() + " ...");
						rectificaciones.add(lfe349.get(i));
						lfe349.remove(i--);
					}
				}

				for (int c_ind = 0; c_ind < codigos.length; c_ind++) {
					int tots = 0;
					String noms = "";
					// noms is seeded with the first name, so the first dated record is added to
					// the running sum instead of closing an empty group.
					if (lfe349.size() > 0) {
						noms = lfe349.get(arr_pos).getNombre();
					}
					op = 1;
					sum_tot = 0d;
					int p_sum = 0;
					arr_pos = 0;
					r = s349.createRow(rowNum++);
					// i only counts iterations. arr_pos indexes lfe349 and is advanced at the end
					// of each pass.
					for (int i = 4; i < lfe349.size() + 4; i++) {
						LOGGER.info("lfe349: " + lfe349.get(arr_pos).getNombre() + " :pos: " + arr_pos);
						if (lfe349.get(arr_pos).getLf().contains(codigos[c_ind])) {
							// A dateless record is counted in tots and updates noms, but it writes
							// no row and adds no amount.
							if ((lfe349.get(arr_pos).getFecha() == null) || lfe349.get(arr_pos).getFecha().equals("")) {
								tots++;
								noms = lfe349.get(arr_pos).getNombre();
							} else {
								int col2 = 1;
								// A same-name record adds its amount. A new name first closes the
								// previous group with a "TOTAL OP 349" row and then starts a new
								// sum.
								if (lfe349.get(arr_pos).getNombre().equals(noms)) {
									sum_tot += fileService.getDouble(lfe349.get(arr_pos).getImporte());
									p_sum = 1;
								} else {
									if (p_sum == 1) {
										r = s349.createRow(rowNum++);
										r.createCell(12).setCellValue("TOTAL OP 349");
										r.getCell(12).setCellStyle(t_style);
										// The sign is flipped through the string: a sum of -12.5
										// shows as 12.5, and 12.5 becomes "-12.5", which shows as
										// -12.5.
										if (sum_tot.toString().contains("-")) {
											r.createCell(13).setCellValue(fileService.getDouble(sum_tot.toString().replace("-", "")));
										} else {
											r.createCell(13).setCellValue(fileService.getDouble("-" + sum_tot.toString()));
										}
										sum349 += sum_tot;
										r.getCell(13).setCellStyle(t_style);
										// For a zero subtotal, the rows after the previous total
										// are shifted up one. rowNum is set back to last_total so
										// following rows are written over them, and op is lowered
										// so the next client reuses the number.
										if (sum_tot == 0.0) {
											s349.shiftRows(last_total + 1, rowNum, -1);
											rowNum = last_total;
											op--;
										}
										last_total = rowNum;
									}
									// op numbers clients, and the first column of every row
									// carries it. Every client after the first group gets the
									// next number, also after a dateless subtotal record.
									if (p_sum == 1) {
										op++;
									}
									noms = lfe349.get(arr_pos).getNombre();
									sum_tot = fileService.getDouble(lfe349.get(arr_pos).getImporte());
									p_sum = 1;
								}
								r = s349.createRow(rowNum++);
								// Column 1 holds the client number. Column 2 holds the type code:
								// "I" for D1, "A" for C4 and "S" for anything else.
								r.createCell(col2++).setCellValue(op);
								if (lfe349.get(arr_pos).getTipo().equals("D1")) {
									r.createCell(col2++).setCellValue("I");
								} else if (lfe349.get(arr_pos).getTipo().equals("C4")) {
									r.createCell(col2++).setCellValue("A");
								} else {
									r.createCell(col2++).setCellValue("S");
								}
								r.createCell(col2++).setCellValue(lfe349.get(arr_pos).getFecha());
								r.createCell(col2++).setCellValue(lfe349.get(arr_pos).getFecha_cont());
								r.createCell(col2++).setCellValue(lfe349.get(arr_pos).getFecha_decl());
								r.createCell(col2++).setCellValue(lfe349.get(arr_pos).getRef());
								r.createCell(col2++).setCellValue(lfe349.get(arr_pos).getNif());
								noConsta = "";
								int v = 1;
								// v selects the style of columns 8–10. v is 1 for a known status,
								// which writes empty CIF and name cells with the status. v is 2
								// when the catalog supplies a CIF, and v is 0 when it does not.
								String status = lfe349.get(arr_pos).getConsta();
								String nomCliente = "";
								// Two new cell styles are added to w349 for every record written.
								XSSFCellStyle const_style = w349.createCellStyle();
								XSSFCellStyle nocons_style = w349.createCellStyle();
								val_style.setFillForegroundColor(new XSSFColor(new java.awt.Color(0, 176, 80)));
								val_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
								const_style.setFillForegroundColor(new XSSFColor(new java.awt.Color(0, 176, 240)));
								const_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
								nocons_style.setFillForegroundColor(new XSSFColor(new java.awt.Color(255, 192, 0)));
								nocons_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
								if (status.equals("NO CONSTA")) {
									// The catalog name and the record name are compared after
									// commas, dots and spaces are removed. Example: "AB, S.L."
									// becomes "ABSL" and matches any catalog name containing
									// "ABSL" with the same country code. The comparison is
									// case-sensitive, and when several entries match, the last one
									// wins.
									cifFind = cifCatalog.findAll();
									String nom_cliente = lfe349.get(arr_pos).getNombre().replace(",", "").replace(".", "").replace(" ", "");
									for (CifCatalog cifs : cifFind) {
										if (cifs.getNombre().replace(",", "").replace(".", "").replace(" ", "").contains(nom_cliente)
												&& (cifs.getPais().equals(lfe349.get(arr_pos).getPais_sigla()))) {
											noConsta = cifs.getCif();
											nomCliente = cifs.getNombre();
											status = "CONSTA";
											v = 2;
										}
									}

									if (noConsta == "") {
										noConsta = "NO SE ENCONTRÓ EN CATÁLOGO";
										v = 0;
									}
								}
								if (v == 0) {
									r.createCell(col2++).setCellValue(noConsta);
									r.getCell(col2 - 1).setCellStyle(nocons_style);
									r.createCell(col2++).setCellValue(nomCliente);
									r.getCell(col2 - 1).setCellStyle(nocons_style);
									r.createCell(col2++).setCellValue(status);
									r.getCell(col2 - 1).setCellStyle(nocons_style);
								} else if (v == 1) {
									r.createCell(col2++).setCellValue(noConsta);
									r.getCell(col2 - 1).setCellStyle(val_style);
									r.createCell(col2++).setCellValue(nomCliente);
									r.getCell(col2 - 1).setCellStyle(val_style);
									r.createCell(col2++).setCellValue(status);
									r.getCell(col2 - 1).setCellStyle(val_style);
								} else if (v == 2) {
									r.createCell(col2++).setCellValue(noConsta);
									r.getCell(col2 - 1).setCellStyle(const_style);
									r.createCell(col2++).setCellValue(nomCliente);
									r.getCell(col2 - 1).setCellStyle(const_style);
									r.createCell(col2++).setCellValue(status);
									r.getCell(col2 - 1).setCellStyle(const_style);
								}
								r.createCell(col2++).setCellValue(lfe349.get(arr_pos).getAcreedor());
								r.createCell(col2++).setCellValue(lfe349.get(arr_pos).getNombre());
								// Each row shows the amount with its sign flipped, by the same
								// string method used for subtotals.
								if (lfe349.get(arr_pos).getImporte().contains("-")) {
									r.createCell(col2++).setCellValue(fileService.getDouble(lfe349.get(arr_pos).getImporte().replace("-", "")));
								} else {
									r.createCell(col2++).setCellValue(fileService.getDouble("-" + lfe349.get(arr_pos).getImporte()));
								}
								r.createCell(col2++).setCellValue(lfe349.get(arr_pos).getTipo());
								r.getCell(col2 - 1).setCellStyle(t_style2);
								r.createCell(col2++).setCellValue(lfe349.get(arr_pos).getTipo_cod());
								r.createCell(col2++).setCellValue(lfe349.get(arr_pos).getDescripcion());
								r.createCell(col2++).setCellValue(lfe349.get(arr_pos).getPais());
								r.createCell(col2++).setCellValue(lfe349.get(arr_pos).getPais_sigla());
								r.createCell(col2++).setCellValue(lfe349.get(arr_pos).getDocumento());
							}
						}
						arr_pos++;
					}
					// Closes the final group, which no later name change closes inside the loop.
					if (p_sum == 1) {
						r = s349.createRow(rowNum++);
						r.createCell(12).setCellValue("TOTAL OP 349");
						r.getCell(12).setCellStyle(t_style);
						if (sum_tot.toString().contains("-")) {
							r.createCell(13).setCellValue(fileService.getDouble(sum_tot.toString().replace("-", "")));
						} else {
							r.createCell(13).setCellValue(fileService.getDouble("-" + sum_tot.toString()));
						}
						sum349 += sum_tot;
						r.getCell(13).setCellStyle(t_style);
						if (sum_tot == 0.0) {
							s349.shiftRows(last_total + 1, rowNum, -1);
							rowNum = last_total;
							op--;
						}
						last_total = rowNum;
					}
					sum_tot = 0d;
					arr_pos = 0;
					LOGGER.info("Fin procesamiento D1: Total " + tots);
					sum_tot = 0d;
					arr_pos = 0;
				}
				// Leaves one blank row, then writes the grand-total row. op is the last client
				// number left after zero-sum groups were removed.
				r = s349.createRow(rowNum++);
				r = s349.createRow(rowNum++);
				r.createCell(12).setCellValue("TOTAL MODELO 349");
				r.getCell(12).setCellStyle(t_style);
				r.createCell(1).setCellValue("TOTAL OPERACIONES");
				r.createCell(2).setCellValue(op);
				r.createCell(13).setCellValue(sum349);

				// Overwrites the cell set just above with sum349 sign-flipped, matching the
				// per-row convention.
				if (sum349.toString().contains("-")) {
					r.createCell(13).setCellValue(fileService.getDouble(sum349.toString().replace("-", "")));
				} else {
					r.createCell(13).setCellValue(fileService.getDouble("-" + sum349.toString()));
				}

				r.getCell(13).setCellStyle(t_style);

				// Rectifications are numbered again from 1. Their groups follow lfe349 order, and
				// a new group starts whenever the name differs from the previous record.
				op = 0;
				r = s349.createRow(rowNum++);
				r = s349.createRow(rowNum++);
				r.createCell(1).setCellValue("RECTIFICACIONES");
				r = s349.createRow(rowNum++);
				String cliente = "";
				Double total_rect = 0.0d;
				Double total_parcial_rect = 0.0d;
				// Each new client after the first gets the previous client's "TOTAL RECT" row,
				// then a blank row, then its record row. Example: A 5, A 3, B 2 gives a total of 8
				// for A, a final total of 2 for B and 10 overall. These totals are not
				// sign-flipped.
				for (int i = 0; i < rectificaciones.size(); i++) {
					String codigo = "";
					XSSFCellStyle tipo = w349.createCellStyle();
					if (!rectificaciones.get(i).getNombre().equals(cliente)) {
						op++;
						if (i != 0) {
							r = s349.createRow(rowNum++);
							r.createCell(12).setCellValue("TOTAL RECT");
							r.getCell(12).setCellStyle(t_style);
							r.createCell(13).setCellValue(total_parcial_rect);
							r.getCell(13).setCellStyle(t_style);
						}
						cliente = rectificaciones.get(i).getNombre();
						total_parcial_rect = fileService.getDouble(rectificaciones.get(i).getImporte());
						r = s349.createRow(rowNum++);
					} else {
						total_parcial_rect = total_parcial_rect + fileService.getDouble(rectificaciones.get(i).getImporte());
					}
					total_rect = total_rect + fileService.getDouble(rectificaciones.get(i).getImporte());
					r = s349.createRow(rowNum++);
					int col2 = 1;
					r.createCell(col2++).setCellValue(op);
					// ZX records get code "S" and t_style3. D1 records get "I" and all others get
					// "A", both with t_style2.
					if (rectificaciones.get(i).getTipo().equals("ZX")) {
						tipo = t_style3;
						codigo = "S";
					} else if (rectificaciones.get(i).getTipo().equals("D1")) {
						tipo = t_style2;
						codigo = "I";
					} else {
						tipo = t_style2;
						codigo = "A";
					}
					r.createCell(col2++).setCellValue(codigo);
					r.createCell(col2++).setCellValue(rectificaciones.get(i).getFecha());
					r.createCell(col2++).setCellValue(rectificaciones.get(i).getFecha_cont());
					r.createCell(col2++).setCellValue(rectificaciones.get(i).getFecha_decl());
					r.createCell(col2++).setCellValue(rectificaciones.get(i).getRef());
					r.createCell(col2++).setCellValue(rectificaciones.get(i).getNif());
					noConsta = "";
					int v = 1;
					String status = rectificaciones.get(i).getConsta();
					String nomCliente = "";
					XSSFCellStyle const_style = w349.createCellStyle();
					XSSFCellStyle nocons_style = w349.createCellStyle();
					val_style.setFillForegroundColor(new XSSFColor(new java.awt.Color(0, 176, 80)));
					val_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
					const_style.setFillForegroundColor(new XSSFColor(new java.awt.Color(0, 176, 240)));
					const_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
					nocons_style.setFillForegroundColor(new XSSFColor(new java.awt.Color(255, 192, 0)));
					nocons_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
					if (status.equals("NO CONSTA")) {
						cifFind = cifCatalog.findAll();
						String nom_cliente = rectificaciones.get(i).getNombre().replace(",", "").replace(".", "").replace(" ", "");
						for (CifCatalog cifs : cifFind) {
							if (cifs.getNombre().replace(",", "").replace(".", "").replace(" ", "").contains(nom_cliente)
									&& (cifs.getPais().equals(rectificaciones.get(i).getPais_sigla()))) {
								noConsta = cifs.getCif();
								nomCliente = cifs.getNombre();
								status = "CONSTA";
								v = 2;
							}
						}

						if (noConsta == "") {
							noConsta = "NO SE ENCONTRÓ EN CATÁLOGO";
							v = 0;
						}
					}
					if (v == 0) {
						r.createCell(col2++).setCellValue(noConsta);
						r.getCell(col2 - 1).setCellStyle(nocons_style);
						r.createCell(col2++).setCellValue(nomCliente);
						r.getCell(col2 - 1).setCellStyle(nocons_style);
						r.createCell(col2++).setCellValue(status);
						r.getCell(col2 - 1).setCellStyle(nocons_style);
					} else if (v == 1) {
						r.createCell(col2++).setCellValue(noConsta);
						r.getCell(col2 - 1).setCellStyle(val_style);
						r.createCell(col2++).setCellValue(nomCliente);
						r.getCell(col2 - 1).setCellStyle(val_style);
						r.createCell(col2++).setCellValue(status);
						r.getCell(col2 - 1).setCellStyle(val_style);
					} else if (v == 2) {
						r.createCell(col2++).setCellValue(noConsta);
						r.getCell(col2 - 1).setCellStyle(const_style);
						r.createCell(col2++).setCellValue(nomCliente);
						r.getCell(col2 - 1).setCellStyle(const_style);
						r.createCell(col2++).setCellValue(status);
						r.getCell(col2 - 1).setCellStyle(const_style);
					}

					r.createCell(col2++).setCellValue(rectificaciones.get(i).getAcreedor());
					r.createCell(col2++).setCellValue(rectificaciones.get(i).getNombre());
					if (rectificaciones.get(i).getImporte().contains("-")) {
						r.createCell(col2++).setCellValue(fileService.getDouble(rectificaciones.get(i).getImporte().replace("-", "")));
					} else {
						r.createCell(col2++).setCellValue(fileService.getDouble("-" + rectificaciones.get(i).getImporte()));
					}
					r.createCell(col2++).setCellValue(rectificaciones.get(i).getTipo());
					r.getCell(col2 - 1).setCellStyle(tipo);
					r.createCell(col2++).setCellValue(rectificaciones.get(i).getTipo_cod());
					r.createCell(col2++).setCellValue(rectificaciones.get(i).getDescripcion());
					r.createCell(col2++).setCellValue(rectificaciones.get(i).getPais());
					r.createCell(col2++).setCellValue(rectificaciones.get(i).getPais_sigla());
					r.createCell(col2++).setCellValue(rectificaciones.get(i).getDocumento());
				}
				// The last group's "TOTAL RECT" is always written, and shows 0.0 when there are no
				// rectifications.
				r = s349.createRow(rowNum++);
				r.createCell(12).setCellValue("TOTAL RECT");
				r.getCell(12).setCellStyle(t_style);
				r.createCell(13).setCellValue(total_parcial_rect);
				r.getCell(13).setCellStyle(t_style);
				r = s349.createRow(rowNum++);
				r = s349.createRow(rowNum++);
				r = s349.createRow(rowNum++);
				r.createCell(1).setCellValue("TOTAL OPERACIONES");
				r.createCell(2).setCellValue(op);
				r.createCell(12).setCellValue("TOTAL RECTIFICACIONES");
				r.getCell(12).setCellStyle(t_style);
				r.createCell(13).setCellValue(total_rect);
				r.getCell(13).setCellStyle(t_style);
				// The 349 workbook is named after the LFR book, with "LFR" replaced by "Modelo
				// 349".
				procesados_349.add(w349);
				procesados_349_names.add(lfr_name.get(fi).replace("LFR","Modelo 349"));
			}
			// Set after every book is filled, so a spreadsheet application recomputes the control
			// workbook's formulas on opening.
			controlWorkbook.setForceFormulaRecalculation(true);
		} catch (EncryptedDocumentException e) {
			LOGGER.error(e.getMessage());
			throw e;
		} catch (InvalidFormatException e) {
			LOGGER.error(e.getMessage());
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			LOGGER.error(e.getMessage());
			throw e;
		}
		// The control workbook is serialized to bytes, which back the file value stored under
		// documento0 with the original control file name.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			controlWorkbook.write(bos);
		} finally {
			bos.close();
		}
		byte[] bytes = bos.toByteArray();
		InputStream stream = new ByteArrayInputStream(bytes);

		FileValue typedFileValue = Variables.fileValue(controles_name).file(stream).mimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").create();
		LOGGER.info("Inyectando archivo de control procesado...");
		execution.setVariable("documento0", typedFileValue);
		
		String names = "";
		// procesados holds two books per LFR entry, the LFR book followed by its LFE partner, so
		// count is twice the number of LFR books.
		for (int i = 0; i < procesados.size(); i++) {
			bos = new ByteArrayOutputStream();
			try {
				procesados.get(i).write(bos);
			} finally {
				bos.close();
			}
			bytes = bos.toByteArray();
			stream = new ByteArrayInputStream(bytes);
			// Books are published as lf0, lf1, ... in LFR-then-LFE order, with ".xlsx" renamed to
			// "_PROCESADO.xlsx" once, also for books of the update path. The names are joined with
			// a trailing "|".
			typedFileValue = Variables.fileValue(procesados_name.get(i).replace("_PROCESADO", "").replace(".xlsx", "_PROCESADO.xlsx")).file(stream).mimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").create();
			execution.setVariable("lf" + i, typedFileValue);
			names += procesados_name.get(i) + "|";
			LOGGER.info("Inyectando libro de facturas procesados: " + procesados_name.get(i));
		}
		String names_349 = "";
		// The variable name is "lf349" plus the index, so the first workbook is stored as
		// "lf3490".
		for (int i = 0; i < procesados_349.size(); i++) {
			bos = new ByteArrayOutputStream();
			try {
				procesados_349.get(i).write(bos);
			} finally {
				bos.close();
			}
			bytes = bos.toByteArray();
			stream = new ByteArrayInputStream(bytes);
			typedFileValue = Variables.fileValue(procesados_349_names.get(i).replace("_PROCESADO", "").replace(".xlsx", "_PROCESADO.xlsx")).file(stream).mimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").create();
			execution.setVariable("lf349" + i, typedFileValue);
			names_349 += procesados_349_names.get(i) + "|";
			LOGGER.info("Inyectando libro de facturas 349 procesados: " + procesados_349_names.get(i));
		}
		
		// lf_name and lf_349_name hold the unrenamed file names, each ending with "|". The counts
		// let later steps know how many lf and lf349 variables to read.
		execution.setVariable("lf_name", names);
		execution.setVariable("count", procesados.size());
		execution.setVariable("lf_349_name", names_349);
		execution.setVariable("count349", procesados_349_names.size());
	}

}
