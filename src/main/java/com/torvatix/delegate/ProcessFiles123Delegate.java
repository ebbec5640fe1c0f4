/*
 * Camunda delegate for model 123 that reads sums files, a second set of IS sums files and one
 * control workbook from process variables, keying both sets by the same name fragment. For each
 * sums key it writes the value found for the row-22 label into the company sheet's month column.
 * For rows 29 to 33, it marks "SI TIENE SALDO " when an IS entry matches the account in column 0
 * and column 5 or 6 is not "0". After all keys are written, it publishes the control workbook and
 * one txt per key built by generateTxt123 from that workbook.
 */
package com.torvatix.delegate;

import com.torvatix.model.RFiles;
import com.torvatix.model.Totales;
import com.torvatix.repositories.EmpresasCatalogRepository;
import com.torvatix.services.GenerateFileService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.EncryptedDocumentException;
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

@Service("processFiles123")
public class ProcessFiles123Delegate implements JavaDelegate {
	private static final Logger LOGGER = LoggerFactory.getLogger(ProcessFiles123Delegate.class);
	
	@Autowired
	GenerateFileService fileService;
	
	@Autowired
	EmpresasCatalogRepository empresasCatalog;

	/**
	 * INDEXSUMS and INDEXSUMSIS must both be set, or the loop conditions throw
	 * NullPointerException on unboxing.
	 */
	public void execute(DelegateExecution execution) throws Exception {
		//Extracción del formulario
				ArrayList<XSSFWorkbook> processed = new ArrayList<>();
				ArrayList<String> processedNames = new ArrayList<>();
				Totales totales = new Totales();
				HashMap<String, String> validationIs = new HashMap<>();
				HashMap<String, String> validation = new HashMap<>();
				HashMap<String, byte[]> inputFiles = new HashMap<>();
				HashMap<String, byte[]> sumFiles = new HashMap<>();
				HashMap<String, byte[]> sumFilesIs = new HashMap<>();
				ArrayList<byte[]> controlFiles = new ArrayList<>();
				String controlName = "";
				ArrayList<String> controlNames = new ArrayList<>();
				String personal_name = "";
				DataFormatter formatter = new DataFormatter();
				
				String empresa = "";
				
				Workbook controlBook = null;
				
				Integer sumsCount = (Integer)execution.getVariable("INDEXSUMS");
				
				LOGGER.info("Extrayendo archivos de sumas: "+sumsCount);
				
				for (int i = 0; i < sumsCount; i++) {
					byte[] param = (byte[]) execution.getVariable("DOCUMENTSUMS_"+i);
					String file_name = execution.getVariable("NAMESUMS_"+i).toString();
					LOGGER.info("file_name:"+file_name);
					sumFiles.put(file_name.substring(file_name.indexOf("_"), file_name.lastIndexOf(".")), param);
				}
				
				Integer sumsIsCount = (Integer)execution.getVariable("INDEXSUMSIS");
				
				LOGGER.info("Extrayendo archivos de sumas IS: "+sumsIsCount);
				
				for (int i = 0; i < sumsIsCount; i++) {
					byte[] param = (byte[]) execution.getVariable("DOCUMENTSUMSIS_"+i);
					String file_name = execution.getVariable("NAMESUMSIS_"+i).toString();
					LOGGER.info("file_name:"+file_name);
					// IS files use the same key derivation as the sums files, so an IS file pairs
					// with a sums file only when the name fragments match exactly; a duplicate key
					// replaces the earlier bytes.
					sumFilesIs.put(file_name.substring(file_name.indexOf("_"), file_name.lastIndexOf(".")), param);
				}

				controlFiles.add((byte[]) execution.getVariable("DOCUMENTCTRL_0"));
				controlName = execution.getVariable("NAMECTRL_0").toString();

				// Only DOCUMENTCTRL_0 is read, and this one workbook is shared by every iteration
				// below.
				controlBook = WorkbookFactory.create(new ByteArrayInputStream(controlFiles.get(0)));
				
				for (Map.Entry<String, byte[]> entry : sumFiles.entrySet()) {
					String key = entry.getKey();
					HashMap<String, String> casillas = new HashMap<>();
					byte[] value = entry.getValue();
					try {
						
						RFiles rfiles = new RFiles();
						
						// The IS bytes come from the matching key, so a sums file with no IS
						// counterpart passes null here.
						validationIs = fileService.getImpuestos(sumFilesIs.get(key),key);
						
						validation = fileService.getSums(sumFiles.get(key), key);
						
						// The company code is the text after the last "_", e.g. "ACME" from
						// "_03_2024_ACME"; any sheet whose name contains it is written.
						empresa = key.substring(key.lastIndexOf("_") + 1, key.length());

						int total_sheets_control = controlBook.getNumberOfSheets();
						Sheet empresa_sheet;
						LOGGER.info("Sheet: " + empresa);
						for (int sheet = 0; sheet < total_sheets_control; sheet++) {
							if (controlBook.getSheetName(sheet).contains(empresa)) {

								empresa_sheet = controlBook.getSheetAt(sheet);
								int total_rows_empresa = empresa_sheet.getLastRowNum();

								LOGGER.info("Rows a procesar:" + total_rows_empresa);

								Integer mes = 0;

								// Index 0 is the "_". A "T" in the period reads one digit, otherwise
								// two are read, and "+1" skips the label column.
								if (key.substring(1, 3).contains("T")) {
									mes = Integer.parseInt(key.substring(1, 2)) + 1;
								} else {

									mes = Integer.parseInt(key.substring(1, 3)) + 1;
								}

								LOGGER.info("Mes: " + mes);
								String modelo = "123";
								String sap = "0";
								int orden = 1;
								Double sap_val = 0.0;
								
								// The formatted label in row 22, column 0, is looked up in the
								// sums map, with 0.0 used when it is absent; row 22 must exist,
								// since getRow returns null otherwise.
								if(validation.get(formatter.formatCellValue(empresa_sheet.getRow(22).getCell(0))) != null) {
									sap_val = fileService.getDouble(validation.get(formatter.formatCellValue(empresa_sheet.getRow(22).getCell(0))));
								}
								
								empresa_sheet.getRow(22).getCell(mes, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).setCellValue(sap_val);
								
								// Rows 29 to 33 inclusive hold the accounts that are checked.
								for(int i = 29; i < 34; i++) {
									
									String cuenta = formatter.formatCellValue(empresa_sheet.getRow(i).getCell(0));
									
									String comprobacion = "0";
									
									for (Map.Entry<String, String> map : validationIs.entrySet()) {
										
										String k = map.getKey();
										String v = map.getValue();
										
										// An IS key matches when its first three characters equal
										// the column-0 text, e.g. cuenta "473" with key "4730000".
										// Several matches write the same text again, and a cell
										// that has no match is left as it was.
										if(cuenta.equals(k.substring(0, 3)) && (!formatter.formatCellValue(empresa_sheet.getRow(i).getCell(5)).equals("0") || !formatter.formatCellValue(empresa_sheet.getRow(i).getCell(6)).equals("0"))) {
											empresa_sheet.getRow(i).getCell(mes, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).setCellValue("SI TIENE SALDO ");
										}

									}
									
								}

							}
						}
						controlBook.setForceFormulaRecalculation(true);
						
						// rfiles is never filled in this method, so processed only drives the txt
						// loop and the count; none of its workbooks are written out.
						processed.add(rfiles.getRfiles());
						processedNames.add("Mod. 123" + key);
						
					} catch (EncryptedDocumentException e) {
						e.printStackTrace();
						LOGGER.error(e.getMessage());
					}
				}
				
				ByteArrayOutputStream output = new ByteArrayOutputStream();

				try (OutputStream outputStream = output) {
					controlBook.write(outputStream);
				}
				
				byte[] bytes = output.toByteArray();
				InputStream stream = new ByteArrayInputStream(bytes);
				FileValue typedFileValue = Variables
						.fileValue(controlName).file(stream)
						.mimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").create();
				LOGGER.info("Inyectando archivo de control procesado...");

				execution.setVariable("documento0", typedFileValue);	
				
				output = new  ByteArrayOutputStream();
				String names = "";
				
				// processed and processedNames always grow together, so index i names the same key
				// in both.
				for(int i = 0; i < processed.size(); i++) {
					String empr = processedNames.get(i).substring(processedNames.get(i).lastIndexOf("_") + 1, processedNames.get(i).length());
					LOGGER.info("Mes: "+processedNames.get(i).substring(processedNames.get(i).indexOf("_")+1, processedNames.get(i).indexOf("_")+3));
					// Trace for "Mod. 123_03_2024_ACME": empr "ACME", m "03", periodo "2024".
					String m = processedNames.get(i).substring(processedNames.get(i).indexOf("_")+1, processedNames.get(i).indexOf("_")+3);
					String subperiodo = processedNames.get(i).substring(processedNames.get(i).indexOf("_")+1, processedNames.get(i).length());
					String periodo = subperiodo.substring(subperiodo.indexOf("_")+1, subperiodo.lastIndexOf("_"));
					
					String cadena = fileService.generateTxt123(controlBook, empr, m, periodo);
					byte[] b = cadena.getBytes(StandardCharsets.UTF_8);
					
					LOGGER.info("Archivos: "+processedNames.get(i)+" -> cadena: "+cadena);
					
					stream = new ByteArrayInputStream(b);
					typedFileValue = Variables
							.fileValue(processedNames.get(i)+".txt").file(stream)
							.mimeType("application/text").encoding("UTF-8").create();
					
					execution.setVariable("txt"+i, typedFileValue);
					
					LOGGER.info("Inyectando txt procesados: "+processedNames.get(i));

					names += processedNames.get(i)+"|";
				}

			// lf_name is a pipe-terminated list of the txt names, e.g. "Mod. 123_03_2024_ACME|".
			execution.setVariable("lf_name",names);

				// count equals the number of keys that reached the end of the try block, and so
				// the number of txt variables.
				execution.setVariable("count",processed.size());
	}

}
