/*
 * Camunda delegate that reads invoice books, sums files and one control workbook from process
 * variables, pairs invoice and sums files by a key cut from their names, and writes each company's
 * monthly figures into the control workbook. For each sums file, fileService.getSums parses the
 * sums data, generateFile115 builds the processed book when a matching invoice book exists, and
 * the resulting boxes and lookup value go into the company sheet's column for that month. Only
 * after every key has been written is the shared control workbook published and passed to
 * generateTxt115, so each txt reads the filled-in sheets. The control book, one txt per sums file
 * and one processed workbook per matched invoice book are returned as process variables.
 */
package com.torvatix.delegate;

import com.torvatix.model.RFiles;
import com.torvatix.model.Totales;
import com.torvatix.repositories.EmpresasCatalogRepository;
import com.torvatix.services.GenerateFileService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.JavaDelegate;
import org.camunda.bpm.engine.variable.Variables;
import org.camunda.bpm.engine.variable.value.FileValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("processFiles115")
public class ProcessFiles115Delegate implements JavaDelegate {
	private static final Logger LOGGER = LoggerFactory.getLogger(ProcessFiles115Delegate.class);
	
	@Autowired
	GenerateFileService fileService;
	
	@Autowired
	EmpresasCatalogRepository empresasCatalog;

	/**
	 * INDEX and INDEXSUMS must be set, or unboxing the null Integer in the loop condition throws
	 * NullPointerException.
	 */
	public void execute(DelegateExecution execution) throws Exception {
		//Extracción del formulario
				ArrayList<XSSFWorkbook> processed = new ArrayList<>();
				ArrayList<String> processedNames = new ArrayList<>();
				ArrayList<String> processedBookNames = new ArrayList<>();
				Totales totales = new Totales();
				HashMap<String, String> validation = new HashMap<>();
				// Both maps use the same key shape, so a sums file pairs with an invoice book only
				// when their names agree from the first "_" up to the last "."; a repeated key
				// replaces the earlier file.
				HashMap<String, byte[]> inputFiles = new HashMap<>();
				HashMap<String, byte[]> sumFiles = new HashMap<>();
				ArrayList<byte[]> controlFiles = new ArrayList<>();
				String controlName = "";
				ArrayList<String> controlNames = new ArrayList<>();
				String personal_name = "";
				DataFormatter formatter = new DataFormatter();
				
				String empresa = "";
				
				Workbook controlBook = null;
				
				Integer inputCount = (Integer)execution.getVariable("INDEX"); 
				Integer sumsCount = (Integer)execution.getVariable("INDEXSUMS");
				
				LOGGER.info("Extrayendo libros de facturas: "+inputCount);
				
				LOGGER.info("Extrayendo archivos de sumas: "+sumsCount);
				
				for (int i = 0; i < inputCount; i++) {
					byte[] param = (byte[]) execution.getVariable("DOCUMENT_"+i);
					String file_name = execution.getVariable("NAME_"+i).toString();
					LOGGER.info("file_name:"+file_name);
					// The key keeps the leading underscore, e.g. "LIBRO_03_2024_ACME.xlsx" gives
					// "_03_2024_ACME". A name without "_" or "." makes substring throw
					// StringIndexOutOfBoundsException.
					inputFiles.put(file_name.substring(file_name.indexOf("_"), file_name.lastIndexOf(".")), param);
				}
				
				for (int i = 0; i < sumsCount; i++) {
					byte[] param = (byte[]) execution.getVariable("DOCUMENTSUMS_"+i);
					String file_name = execution.getVariable("NAMESUMS_"+i).toString();

					LOGGER.info("file_name:"+file_name);

					sumFiles.put(file_name.substring(file_name.indexOf("_"), file_name.lastIndexOf(".")), param);
				}
				
				// Only the first control document is read, and every key below writes into this
				// single workbook.
				controlFiles.add((byte[]) execution.getVariable("DOCUMENTCTRL_0"));
			controlName = execution.getVariable("NAMECTRL_0").toString();

				controlBook = WorkbookFactory.create(new ByteArrayInputStream(controlFiles.get(0)));
				
				// HashMap iteration order is unspecified, so the txt and lf variable indices need
				// not follow the upload order.
				for (Map.Entry<String, byte[]> entry : sumFiles.entrySet()) {
					String key = entry.getKey();
					HashMap<String, String> casillas = new HashMap<>();
					byte[] value = entry.getValue();
					try {
						
						RFiles rfiles = new RFiles();
						
						// getSums runs even without an invoice book, because its map supplies the
						// row-19 lookup value below.
						validation = fileService.getSums(value, key);
						
						int contiene = 0;
						
						// contiene = 1 marks a sums file without a matching invoice book; its rows
						// 9 to 11 are then zeroed.
						if(inputFiles.get(key) == null) {
							contiene = 1;
						}else {
							rfiles = fileService.generateFile115(inputFiles.get(key), key, validation);
							totales = rfiles.getTotales();
							casillas.putAll(totales.getTotales());
						}
						
						// The company code is the text after the last "_", e.g. "ACME" from
						// "_03_2024_ACME".
						empresa = key.substring(key.lastIndexOf("_") + 1, key.length());

						int total_sheets_control = controlBook.getNumberOfSheets();
						Sheet empresa_sheet;
						LOGGER.info("Sheet: " + empresa);
						for (int k = 0; k < total_sheets_control; k++) {
							// The match uses contains, so every sheet whose name includes the code
							// is written, e.g. "ACME" also matches "ACME2".
							if (controlBook.getSheetName(k).contains(empresa)) {

								empresa_sheet = controlBook.getSheetAt(k);
								int total_rows_empresa = empresa_sheet.getLastRowNum();

								LOGGER.info("Rows a procesar:" + total_rows_empresa);

								Integer mes = 0;

								// Index 0 of the key is the "_", so the period starts at index 1.
								// A period containing "T" reads one digit, otherwise two are read.
								// The "+1" skips the label column, so "_03_..." writes column 4
								// and "_2T_..." writes column 3.
								if (key.substring(1, 3).contains("T")) {
									mes = Integer.parseInt(key.substring(1, 2)) + 1;
								} else {

									mes = Integer.parseInt(key.substring(1, 3)) + 1;
								}

								LOGGER.info("Mes: " + mes);
								String modelo = "115";
								String sap = "0";
								int orden = 1;
								Double sap_val = 0.0;
								
								// Column 0 of row 19 holds a label whose formatted text is looked
								// up in the sums map; the value stays 0.0 when it is absent. Rows
								// 9, 10, 11 and 19 must exist, since POI's getRow returns null for
								// an undefined row.
								if(validation.get(formatter.formatCellValue(empresa_sheet.getRow(19).getCell(0))) != null) {
									sap_val = fileService.getDouble(validation.get(formatter.formatCellValue(empresa_sheet.getRow(19).getCell(0))));
								}
								
								if(contiene == 1) {
									empresa_sheet.getRow(9).getCell(mes, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).setCellValue(0);
									empresa_sheet.getRow(10).getCell(mes, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).setCellValue(0);
									empresa_sheet.getRow(11).getCell(mes, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).setCellValue(0);
								}else {
									// Boxes "01", "02" and "03" from the generated totals go to
									// rows 9, 10 and 11 of the month column.
									empresa_sheet.getRow(9).getCell(mes, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).setCellValue(fileService.getDouble(casillas.get("01")));
									empresa_sheet.getRow(10).getCell(mes, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).setCellValue(fileService.getDouble(casillas.get("02")));
									empresa_sheet.getRow(11).getCell(mes, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).setCellValue(fileService.getDouble(casillas.get("03")));
								}
								
								empresa_sheet.getRow(19).getCell(mes, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).setCellValue(sap_val);

							}
						}

						// This flag makes formulas that depend on the written cells recompute when
						// the workbook is opened.
						controlBook.setForceFormulaRecalculation(true);
						
						// processedNames gains one entry per handled key, while processed and
						// processedBookNames gain one only for keys that had an invoice book.
						if(contiene != 1) {
							processed.add(rfiles.getRfiles());
							processedNames.add("Mod. " + rfiles.getModelo() +key);
							processedBookNames.add("Mod. " + rfiles.getModelo() +key);
						}else {
							processedNames.add("Mod. 115" +key);
						}

					} catch (EncryptedDocumentException e) {
						LOGGER.error(key + ": " + e.getMessage());
					} catch (InvalidFormatException e) {
						LOGGER.error(key + ": " + e.getMessage());
					} catch (IOException e) {
						e.printStackTrace();
						LOGGER.error(e.getMessage());
					}
				}
				
				ByteArrayOutputStream output = new ByteArrayOutputStream();

				// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
				// written bytes.
				try (OutputStream outputStream = output) {
					controlBook.write(outputStream);
				}
				
				byte[] bytes = output.toByteArray();
				InputStream stream = new ByteArrayInputStream(bytes);
				FileValue typedFileValue = Variables
						.fileValue(controlName).file(stream)
						.mimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").create();
				LOGGER.info("Inyectando archivo de control procesado...");

				// documento0 carries the updated control workbook under its original file name.
				execution.setVariable("documento0", typedFileValue);	
				
				output = new  ByteArrayOutputStream();
				String namestxt = "";
				String names = "";
				
				// Trace for "Mod. 115_03_2024_ACME": empr "ACME", m "03", subperiodo
				// "03_2024_ACME", periodo "2024". For a quarterly key such as "_2T_2024_ACME", m
				// is "2T".
				for(int i = 0; i < processedNames.size(); i++) {
					String empr = processedNames.get(i).substring(processedNames.get(i).lastIndexOf("_") + 1, processedNames.get(i).length());
					LOGGER.info("Mes: "+processedNames.get(i).substring(processedNames.get(i).indexOf("_")+1, processedNames.get(i).indexOf("_")+3));
					String m = processedNames.get(i).substring(processedNames.get(i).indexOf("_")+1, processedNames.get(i).indexOf("_")+3);
					String subperiodo = processedNames.get(i).substring(processedNames.get(i).indexOf("_")+1, processedNames.get(i).length());
					String periodo = subperiodo.substring(subperiodo.indexOf("_")+1, subperiodo.lastIndexOf("_"));
					
					String cadena = fileService.generateTxt115(controlBook, empr, m, periodo);
					byte[] b = cadena.getBytes(StandardCharsets.UTF_8);
					
					LOGGER.info("Archivos: "+processedNames.get(i)+" -> cadena: "+cadena);
					
					stream = new ByteArrayInputStream(b);
					typedFileValue = Variables
							.fileValue(processedNames.get(i)+".txt").file(stream)
							.mimeType("application/text").encoding("UTF-8").create();
					
					execution.setVariable("txt"+i, typedFileValue);
					
					// names is a pipe-terminated list, e.g. "Mod. 115_03_2024_ACME|Mod.
					// 115_04_2024_ACME|".
					names += processedNames.get(i)+"|";
					
					LOGGER.info("Inyectando txt procesados: "+processedNames.get(i));

				}
				
				output = new  ByteArrayOutputStream();
				
				// processed and processedBookNames are parallel lists, so lf indices can differ
				// from the txt indices when some keys had no invoice book.
				for(int i = 0; i < processed.size(); i++) {
					output = new  ByteArrayOutputStream();

					try (OutputStream outputStream = output) {
						processed.get(i).write(outputStream);
					}
					
					bytes = output.toByteArray();
					stream = new ByteArrayInputStream(bytes);
					typedFileValue = Variables
							.fileValue(processedBookNames.get(i)+"_PROCESADO.xlsx").file(stream)
							.mimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").create();
					
					execution.setVariable("lf"+i, typedFileValue);
					
					LOGGER.info("Inyectando archivos procesados: "+processedBookNames.get(i));

				}

			// lf_name lists every txt name, including keys that produced no lf workbook.
			execution.setVariable("lf_name",names);

				// count is the number of sums files handled, one per txt.
				execution.setVariable("count",processedNames.size());
	}

}
