/*
 * Turns spreadsheet exports into processed workbooks, keyed totals and fixed-width declaration
 * text with Apache POI. generateFile111, generateFile115 and generateFile303 read the first sheet
 * of an uploaded byte array row by row. They copy chosen columns into a new XSSFWorkbook with fill
 * styles, sum amounts per code, and return the still-open workbook and a Totales in an RFiles for
 * the caller to save. generateFile347 instead reads its three inputs from the ../347 and ../111
 * folders, checks each path with checkInside, and writes its report itself. extract349 and
 * calculateTotal read back a sheet laid out like the deductible sheet of generateFile303;
 * getImpuestos, getSums and getPersonal return keyed amounts; the generateTxt methods read fixed
 * rows of a control workbook, with padLeft and padRight sizing each field. getDouble parses comma
 * or dot decimals for the generateFile methods and getSums, and no state is kept between calls
 * beyond the injected repositories.
 */
package com.torvatix.services;

import com.torvatix.entities.CifCatalog;
import com.torvatix.entities.ConceptosCatalog;
import com.torvatix.entities.CountryCatalog;
import com.torvatix.model.RFiles;
import com.torvatix.model.Registros;
import com.torvatix.model.Totales;
import com.torvatix.repositories.CifCatalogRepository;
import com.torvatix.repositories.ConceptosCatalogRepository;
import com.torvatix.repositories.CountryCatalogRepository;
import com.torvatix.repositories.ViesClientRepository;
import com.torvatix.wsdl.CheckVatResponse;

import java.awt.Color;
import java.io.ByteArrayInputStream;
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

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GenerateFileService {
    /**
     * Used for progress lines in generateFile303, for logging errors when a workbook can't be
     * opened or an amount can't be parsed, and for an info line on every padLeft call, so the
     * generateTxt methods log once per padded numeric field.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(GenerateFileService.class);

    /**
     * Checks a VAT number for generateFile303 through getValidation(countryCode, number). A false
     * isValid() or any exception thrown by the call makes that row fall back to a search of
     * cifCatalog.
     */
    @Autowired
    ViesClientRepository viesClientRepository;

    /**
     * Read in full by getCatalog on each generateFile303 call to map each country name to its
     * code, which is then matched against the country name in source column 16.
     */
    @Autowired
    CountryCatalogRepository countryCatalog;

    /**
     * Read in full for each row whose VAT check fails or throws. An entry counts when its name,
     * stripped of commas, dots and spaces, contains the row's stripped customer name and its
     * country equals the row's code.
     */
    @Autowired
    CifCatalogRepository cifCatalog;

    /**
     * Looked up by concept text in getPersonal. For each entry returned, getCasilla forms the
     * start of the result key and getCelda gives the sheet column whose text is stored.
     */
    @Autowired
    ConceptosCatalogRepository conceptosCatalog;


	// Builds the processed workbook for the model 115 (or the 111 withholding rates) from the
	// uploaded sheet, writing the detail rows, the per-rate subtotals and the validation lines.
	public RFiles generateFile115(byte[] file_bytes, String name, HashMap<String,String> validation ) throws IOException, EncryptedDocumentException, InvalidFormatException {

		Totales t = new Totales();
		RFiles files_complete = new RFiles();
		ArrayList<XSSFWorkbook> wrk115 = new ArrayList<XSSFWorkbook>();
		ArrayList<XSSFWorkbook> wrk349 = new ArrayList<XSSFWorkbook>();
		ArrayList<XSSFWorkbook> r347 = new ArrayList<XSSFWorkbook>();
		ArrayList<XSSFWorkbook> r349 = new ArrayList<XSSFWorkbook>();
		// Totals handed back to the caller. In the model 115 branch "01" gets the last operation
		// group value; in the model 111 branch "07111" gets it instead. "02" and "03" keep the raw
		// text of the base and retention columns from the last total line.
		HashMap<String,String> totales = new HashMap<>();
		HashMap<String,HashMap<String,String>> modelo115 = new HashMap<>();
		HashMap<String,HashMap<String,String>> modelo349 = new HashMap<>();
		HashMap<String,HashMap<String,String>> modelo347 = new HashMap<>();
		
		Workbook workbook2 = null;
		XSSFWorkbook w349 = null;
		
		String controles_name ="";	
		DataFormatter formatter = new DataFormatter();
		String rp_sum = "";
		String rf_sum = "";
		String sumas_file = "";
		String resultado ="";
		String resultados ="";
		
		Workbook workbook = null;
		FileInputStream file2 = null;
		XSSFWorkbook diario = new XSSFWorkbook();
		XSSFSheet sheet = diario.createSheet("Mod. Procesado");
							
		String[] columns = {"Asiento","Fecha","Concepto","Documento","Comentario","Cuenta 3 Dig","Cuenta 4 Dig","Cuenta",
		"Nombre","Inicial","Debe","Haber","Final"};
			
		XSSFRow row = sheet.createRow(0);
		
		for(int i=0 ;i < columns.length ; i++) {
			Cell cell_w = row.createCell(i);
			cell_w.setCellValue(columns[i]);
			
		}
		// Opens the upload from memory, and WorkbookFactory accepts both .xls and .xlsx. An
		// encrypted or malformed file throws to the caller before any row is read or any output
		// row is written.
		workbook= WorkbookFactory.create(new ByteArrayInputStream(file_bytes));		
		
		// Get first sheet from the workbook
		Sheet s = workbook.getSheetAt(0);
		String cellvalue = new String();

		// getLastRowNum is the zero-based index of the last row, not a count, so the loop below
		// runs with <= to include it. Rows missing in between come back as null and are skipped.
		int rowcount= s.getLastRowNum();
		
		DataFormatter dataFormatter = new DataFormatter();
		
		
		ArrayList<Integer> al_address = new ArrayList<Integer>();
		
		//Styles
		CellStyle style = diario.createCellStyle(); //Create style
		// Four fills are used. style marks the copied title and header rows, sp_style the
		// separator row after each total line, t_style the cells of a total line, and r_style the
		// code, rate and summary label cells.
		style.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		
		CellStyle sp_style = diario.createCellStyle();
		sp_style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		sp_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		
		XSSFCellStyle t_style = diario.createCellStyle();
	
		t_style.setFillForegroundColor(new XSSFColor(new Color(255,229,152 )));
		t_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		
		XSSFCellStyle r_style = diario.createCellStyle();
		r_style.setFillForegroundColor(new XSSFColor(new Color(0,176,240)));
		r_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		
		String repeat="";
		
		int rowNum = 0;
		// Rows 0 and 1 copy the first cell of the source's first two rows. The upload must have
		// both rows, or getRow returns null and the call fails here. rowNum always names the next
		// free output row.
		XSSFRow rh= sheet.createRow(rowNum++);
		
		rh.createCell(0).setCellValue(formatter.formatCellValue(s.getRow(0).getCell(0)));
		rh.getCell(0).setCellStyle(style);
		
		
		rh= sheet.createRow(rowNum++);
		rh.createCell(0).setCellValue(formatter.formatCellValue(s.getRow(1).getCell(0)));
		rh.getCell(0).setCellStyle(style);
		
		
		// Rows 2 and 3 label the two kinds of source line. Row 2 names the fields of a group
		// header line, and row 3 the fields and five amount columns of a detail line, in the same
		// cells the loop fills.
		rh = sheet.createRow(rowNum++);
		rh.createCell(1).setCellValue("Nºact");
		rh.getCell(1).setCellStyle(style);
		rh.createCell(2).setCellValue("Nº cta.");
		rh.getCell(2).setCellStyle(style);
		rh.createCell(4).setCellValue("NIF");
		rh.getCell(4).setCellStyle(style);
		rh.createCell(7).setCellValue("Dirección");
		rh.getCell(7).setCellStyle(style);
		
		
		rh = sheet.createRow(rowNum++);
		
		rh.createCell(1).setCellValue("FeCont");
		rh.getCell(1).setCellStyle(style);
		rh.createCell(3).setCellValue("Nº doc.");
		rh.getCell(3).setCellStyle(style);
		rh.createCell(5).setCellValue("FeDoc");
		rh.getCell(5).setCellStyle(style);
		rh.createCell(6).setCellValue("Nº referencia");
		rh.getCell(6).setCellStyle(style);
		rh.createCell(8).setCellValue("Có");
		rh.getCell(8).setCellStyle(style);
		rh.createCell(9).setCellValue("Impte.fact.");
		rh.getCell(9).setCellStyle(style);
		rh.createCell(10).setCellValue("Importe base");
		rh.getCell(10).setCellStyle(style);
		rh.createCell(11).setCellValue("Retenciones");
		rh.getCell(11).setCellStyle(style);
		rh.createCell(12).setCellValue("Importe neto");
		rh.getCell(12).setCellStyle(style);
		rh.createCell(13).setCellValue("Exento");
		rh.getCell(13).setCellStyle(style);
		
		
		// Per-code sums of source columns 21, 23, 25, 27 and 29, in the order of the suffixes _if,
		// _ib, _r, _in and _e. There is one set each for RP, RF, RM and RL.
		Double rp_if =0.0;
		Double rp_ib =0.0;
		Double rp_r =0.0;
		Double rp_in =0.0;
		Double rp_e =0.0;
		
		
		Double rf_if =0.0;
		Double rf_ib =0.0;
		Double rf_r =0.0;
		Double rf_in =0.0;
		Double rf_e =0.0;
		
		Double rm_if =0.0;
		Double rm_ib =0.0;
		Double rm_r =0.0;
		Double rm_in =0.0;
		Double rm_e =0.0;
		
		Double rl_if =0.0;
		Double rl_ib =0.0;
		Double rl_r =0.0;
		Double rl_in =0.0;
		Double rl_e =0.0;
		
		// Any RL line sets model 115. A book with none gets the model 111 summary.
		String modelo = "111";
		// Holds the column 1 value of the latest group header line. The summary writes whatever
		// the last header held, so a book whose last group header reads "12" reports "12".
		String op = "";
		
		// Gives the four title and header rows a row-wide fill, so the fill covers the whole row
		// rather than only the labelled cells.
		XSSFRow  rh_s = sheet.getRow(0);
		rh_s.setRowStyle(style);
		
		rh_s = sheet.getRow(1);
		rh_s.setRowStyle(style);
		
		rh_s = sheet.getRow(2);
		rh_s.setRowStyle(style);
		
		rh_s = sheet.getRow(3);
		rh_s.setRowStyle(style);
		
		// Source lines start at row 4, after the two title rows and two header rows. The checks in
		// the body are separate ifs, so one source row can produce more than one output row.
		for (int row2 = 4; row2 <= rowcount; row2++) {
			
			if (s.getRow(row2) !=null) {
				int cells_row = s.getRow(row2).getLastCellNum();
				
					// This is the detail line test. Column 1 must hold more than three characters
					// and none of the repeated page heading or footer texts. A value such as
					// "ABCD" passes, "12" is left to the group header test below, and an empty
					// cell fails both tests.
					if(formatter.formatCellValue(s.getRow(row2).getCell(1)).length()>3 && !formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("Nºact")
							&& !formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("FeCont") && !formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("***")
							&& !formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("Sociedad") && !formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("Có")
							&& !formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("Nº registros borrados en QSTRE:") && !formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("Nº de registros entrados en QSTRE:"))
					{
						// Copies the identifying text. Source columns 1, 5, 9, 11 and 18 go to
						// output columns 1, 3, 5, 6 and 8, and the last of these is the code that
						// picks the rate.
						XSSFRow r= sheet.createRow(rowNum++);
						
						r.createCell(1).setCellValue(formatter.formatCellValue(s.getRow(row2).getCell(1)));
						r.createCell(3).setCellValue(formatter.formatCellValue(s.getRow(row2).getCell(5)));
						r.createCell(5).setCellValue(formatter.formatCellValue(s.getRow(row2).getCell(9)));
						r.createCell(6).setCellValue(formatter.formatCellValue(s.getRow(row2).getCell(11)));
						r.createCell(8).setCellValue(formatter.formatCellValue(s.getRow(row2).getCell(18)));
						r.getCell(8).setCellStyle(r_style);
						
						
						// The code is matched with contains, and RL is tried before RP, RF and RM,
						// so a value holding two of them counts only under the first. A code
						// holding none of them adds to no sum and gets no rate cell, but its
						// amounts are still written.
						if(formatter.formatCellValue(s.getRow(row2).getCell(18)).contains("RL")) {
							// A single RL line switches the whole result to the model 115 summary.
							// RP, RF and RM sums gathered before or after it are then not printed.
							modelo ="115";
							r.createCell(7).setCellValue("19%");
						
							rl_if = rl_if + getDouble(formatter.formatCellValue(s.getRow(row2).getCell(21)));
							rl_ib = rl_ib + getDouble(formatter.formatCellValue(s.getRow(row2).getCell(23)));
							rl_r = rl_r + getDouble(formatter.formatCellValue(s.getRow(row2).getCell(25)));
							System.out.println("Double = " + rl_r);
							rl_in = rl_in + getDouble(formatter.formatCellValue(s.getRow(row2).getCell(27)));
							rl_e = rl_e + getDouble(formatter.formatCellValue(s.getRow(row2).getCell(29)));
							
						}else {
							if(formatter.formatCellValue(s.getRow(row2).getCell(18)).contains("RP")) {
								rp_if = rp_if + getDouble(formatter.formatCellValue(s.getRow(row2).getCell(21)));
								rp_ib = rp_ib + getDouble(formatter.formatCellValue(s.getRow(row2).getCell(23)));
								rp_r = rp_r + getDouble(formatter.formatCellValue(s.getRow(row2).getCell(25)));
								System.out.println("Double = " + rp_r);
								
								rp_in = rp_in + getDouble(formatter.formatCellValue(s.getRow(row2).getCell(27)));
								rp_e = rp_e + getDouble(formatter.formatCellValue(s.getRow(row2).getCell(29)));
								
								r.createCell(7).setCellValue("15%");
							}else {
								if(formatter.formatCellValue(s.getRow(row2).getCell(18)).contains("RF")) {
									rf_if = rf_if + getDouble(formatter.formatCellValue(s.getRow(row2).getCell(21)));
									rf_ib = rf_ib + getDouble(formatter.formatCellValue(s.getRow(row2).getCell(23)));
									rf_r = rf_r + getDouble(formatter.formatCellValue(s.getRow(row2).getCell(25)));
									rf_in = rf_in + getDouble(formatter.formatCellValue(s.getRow(row2).getCell(27)));
									rf_e = rf_e + getDouble(formatter.formatCellValue(s.getRow(row2).getCell(29)));
									
									r.createCell(7).setCellValue("7%");
								}else {
									if(formatter.formatCellValue(s.getRow(row2).getCell(18)).contains("RM")) {
										
										rm_if = rm_if + getDouble(formatter.formatCellValue(s.getRow(row2).getCell(21)));
										rm_ib = rm_ib + getDouble(formatter.formatCellValue(s.getRow(row2).getCell(23)));
										rm_r = rm_r + getDouble(formatter.formatCellValue(s.getRow(row2).getCell(25)));
										rm_in = rm_in + getDouble(formatter.formatCellValue(s.getRow(row2).getCell(27)));
										rm_e = rm_e + getDouble(formatter.formatCellValue(s.getRow(row2).getCell(29)));
										

										r.createCell(7).setCellValue("1%");
									}
									
								}
							}
						}
						// Column 7 exists only when one of the four codes matched. This check
						// keeps getCell from returning null for the other lines.
						if(r.getCell(7) !=null) {
							r.getCell(7).setCellStyle(r_style);
						}
						// Amounts are written as numbers through getDouble, so "1.234,56" and
						// "1,234.56" both become 1234.56, and an empty cell becomes 0.
						r.createCell(9).setCellValue(getDouble(formatter.formatCellValue(s.getRow(row2).getCell(21))));
						r.createCell(10).setCellValue(getDouble(formatter.formatCellValue(s.getRow(row2).getCell(23))));
						
						r.createCell(11).setCellValue(getDouble(formatter.formatCellValue(s.getRow(row2).getCell(25))));
						r.createCell(12).setCellValue(getDouble(formatter.formatCellValue(s.getRow(row2).getCell(27))));
						r.createCell(13).setCellValue(getDouble(formatter.formatCellValue(s.getRow(row2).getCell(29))));
						
						System.out.println("Valor = " + formatter.formatCellValue(s.getRow(row2).getCell(1)));
					}
					// This is the group header test. Column 1 must hold one to three characters,
					// none of the heading texts, and differ from repeat. repeat keeps the last
					// header written, so source rows "5", "5", "6" give two output rows, one for 5
					// and one for 6.
					if(formatter.formatCellValue(s.getRow(row2).getCell(1)).length()>=1 && formatter.formatCellValue(s.getRow(row2).getCell(1)).length()<=3 && !formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("Nºact")
							&& !formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("FeCont") && !formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("***")
							&& !formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("Sociedad") && !formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("Có")
							&& !formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("Nº registros borrados en QSTRE:") && !formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("Nº de registros entrados en QSTRE:")
							&& !repeat.equals(formatter.formatCellValue(s.getRow(row2).getCell(1)))) {
								XSSFRow r= sheet.createRow(rowNum++);
								// op and repeat take the same value here. op feeds the summary
								// count, and repeat feeds the duplicate check above.
								op = formatter.formatCellValue(s.getRow(row2).getCell(1));
								r.createCell(1).setCellValue(formatter.formatCellValue(s.getRow(row2).getCell(1)));
								r.createCell(2).setCellValue(formatter.formatCellValue(s.getRow(row2).getCell(4)));
								r.createCell(4).setCellValue(formatter.formatCellValue(s.getRow(row2).getCell(8)));
								r.createCell(7).setCellValue(formatter.formatCellValue(s.getRow(row2).getCell(13)));
								repeat = formatter.formatCellValue(s.getRow(row2).getCell(1));
						}
						// A total line is one whose column 18 contains "**". It is written after
						// one skipped row, with t_style on the five amount cells, and is followed
						// by an sp_style separator row. Its raw texts go under "02" and "03", so
						// each later total line replaces the earlier values.
						if(formatter.formatCellValue(s.getRow(row2).getCell(18)).contains("**")){
							System.out.println("TOTAL = " +formatter.formatCellValue(s.getRow(row2).getCell(18)));
							rowNum=rowNum+1;
							XSSFRow r= sheet.createRow(rowNum++);
							r.createCell(9).setCellValue(getDouble(formatter.formatCellValue(s.getRow(row2).getCell(21))));
							r.getCell(9).setCellStyle(t_style);
							totales.put("02",formatter.formatCellValue(s.getRow(row2).getCell(23)));
							r.createCell(10).setCellValue(getDouble(formatter.formatCellValue(s.getRow(row2).getCell(23))));
							r.getCell(10).setCellStyle(t_style);
							totales.put("03",formatter.formatCellValue(s.getRow(row2).getCell(25)));
							r.createCell(11).setCellValue(getDouble(formatter.formatCellValue(s.getRow(row2).getCell(25))));
							r.getCell(11).setCellStyle(t_style);
							r.createCell(12).setCellValue(getDouble(formatter.formatCellValue(s.getRow(row2).getCell(27))));
							r.getCell(12).setCellStyle(t_style);
							r.createCell(13).setCellValue(getDouble(formatter.formatCellValue(s.getRow(row2).getCell(29))));
							r.getCell(13).setCellStyle(t_style);
							
							r= sheet.createRow(rowNum++);
							r.setRowStyle(sp_style);
						}
						// Footer lines are recognised by their text. The output repeats that text
						// with the count from source column 14 here, and from column 15 in the
						// next check.
						if(formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("Nº registros borrados en QSTRE:")){
							XSSFRow r= sheet.createRow(rowNum++);
							r.createCell(1).setCellValue("Nº registros borrados en QSTRE:");
							r.createCell(4).setCellValue(formatter.formatCellValue(s.getRow(row2).getCell(14)));
						}
						if(formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("Nº de registros entrados en QSTRE:")){
							XSSFRow r= sheet.createRow(rowNum++);
							r.createCell(1).setCellValue("Nº de registros entrados en QSTRE:");
							r.createCell(4).setCellValue(formatter.formatCellValue(s.getRow(row2).getCell(15)));
						}	
			}	
		}
		
		// Model 115 gets the RL summary, model 111 the RP, RF and RM one.
		if(modelo.contains("115")) {
			// One row carries both the operation count and the RL sums. It is followed by a labels
			// row and a row that compares the retention sum with the value passed in validation.
			XSSFRow r= sheet.createRow(rowNum++);
			r.createCell(1).setCellValue("Número de operaciones: ");
			// The "01" key is used only in this branch. The model 111 branch stores the same count
			// under "07111".
			totales.put("01",op);
			r.createCell(2).setCellValue(op);
			
			// DecimalFormat("#.##") rounds half-even to two decimals and drops trailing zeros, so
			// 1234.567 gives "1234.57" and 1234.5 stays "1234.5". It uses the default locale's
			// decimal sign, and getDouble reads either sign back when the cell is filled.
			String rl_if_d = new DecimalFormat("#.##").format(rl_if);
			String rl_ib_d = new DecimalFormat("#.##").format(rl_ib);
			String rl_r_d = new DecimalFormat("#.##").format(rl_r);
			String rl_in_d = new DecimalFormat("#.##").format(rl_in);
			String rl_e_d = new DecimalFormat("#.##").format(rl_e);
			
			r.createCell(7).setCellValue("RL");
			r.getCell(7).setCellStyle(r_style);
			
			r.createCell(8).setCellValue("19%");
			r.getCell(8).setCellStyle(r_style);
			
			r.createCell(9).setCellValue(getDouble(rl_if_d));
			r.createCell(10).setCellValue(getDouble(rl_ib_d));
			r.createCell(11).setCellValue(getDouble(rl_r_d));
			r.createCell(12).setCellValue(getDouble(rl_in_d));
			r.createCell(13).setCellValue(getDouble(rl_e_d));
			
			r= sheet.createRow(rowNum++);
			
			r.createCell(10).setCellValue("Sumas y Saldos");
			r.getCell(10).setCellStyle(r_style);
			r.createCell(11).setCellValue("Resultado Mod 115");
			r.getCell(11).setCellStyle(r_style);
			r.createCell(12).setCellValue("VALIDACIÓN");
			r.getCell(12).setCellStyle(r_style);
			
			r = sheet.createRow(rowNum++);
			r.createCell(9).setCellValue("Coincidencia en 475103");
			r.getCell(9).setCellStyle(r_style);
			
			// An absent key gives null. getDouble then catches the NullPointerException, so the
			// cell shows 0 and the text check below is skipped.
			String v475103 = validation.get("475103");
			
			r.createCell(10).setCellValue(getDouble(v475103));
			r.createCell(11).setCellValue(getDouble(rl_r_d));
			// The cell is written as not matching first. When the texts agree, createCell on the
			// same index replaces it with "COINCIDEN".
			r.createCell(12).setCellValue("NO COINCIDEN");
			
			if(v475103!=null) {
				// This is a text match after normalising both sides. The sum has its dot turned
				// into a comma and its minus removed; the expected value loses its thousands dots
				// and its minus. For example "-1234.5" and "1.234,5" both become "1234,5", so
				// signs never decide the result.
				if(rl_r_d.replace(".", ",").replace("-","").equals(v475103.replace(".", "").replace("-",""))){
					r.createCell(12).setCellValue("COINCIDEN");
				}
			}
			
		}else {
			// Model 111 summary: one rate row each for RP, RF and RM, a blank row, the labels row,
			// and comparisons of RP with "475101" and RF with "475102". RM gets no comparison row.
			XSSFRow r= sheet.createRow(rowNum++);
			r.createCell(1).setCellValue("Número de operaciones: ");
			r.createCell(2).setCellValue(op);
			// The operation count is stored under "07111" here, not under "01" as in the 115
			// branch.
			totales.put("07111",op);
			
			String rp_if_d = new DecimalFormat("#.##").format(rp_if);
			String rp_ib_d = new DecimalFormat("#.##").format(rp_ib);
			String rp_r_d = new DecimalFormat("#.##").format(rp_r);
			String rp_in_d = new DecimalFormat("#.##").format(rp_in);
			String rp_e_d = new DecimalFormat("#.##").format(rp_e);
			
			String rf_if_d = new DecimalFormat("#.##").format(rf_if);
			String rf_ib_d = new DecimalFormat("#.##").format(rf_ib);
			String rf_r_d = new DecimalFormat("#.##").format(rf_r);
			String rf_in_d = new DecimalFormat("#.##").format(rf_in);
			String rf_e_d = new DecimalFormat("#.##").format(rf_e);
			
			String rm_if_d = new DecimalFormat("#.##").format(rm_if);
			String rm_ib_d = new DecimalFormat("#.##").format(rm_ib);
			String rm_r_d = new DecimalFormat("#.##").format(rm_r);
			String rm_in_d = new DecimalFormat("#.##").format(rm_in);
			String rm_e_d = new DecimalFormat("#.##").format(rm_e);
			
			r.createCell(7).setCellValue("RP");
			r.getCell(7).setCellStyle(r_style);
			
			r.createCell(8).setCellValue("15%");
			r.getCell(8).setCellStyle(r_style);
			
			r.createCell(9).setCellValue(getDouble(rp_if_d));
			r.createCell(10).setCellValue(getDouble(rp_ib_d));
			r.createCell(11).setCellValue(getDouble(rp_r_d));
			r.createCell(12).setCellValue(getDouble(rp_in_d));
			r.createCell(13).setCellValue(getDouble(rp_e_d));
			
			r = sheet.createRow(rowNum++);
			r.createCell(7).setCellValue("RF");
			r.getCell(7).setCellStyle(r_style);
		
			r.createCell(8).setCellValue("7%");
			r.getCell(8).setCellStyle(r_style);
			
			r.createCell(9).setCellValue(getDouble(rf_if_d));
			r.createCell(10).setCellValue(getDouble(rf_ib_d));
			r.createCell(11).setCellValue(getDouble(rf_r_d));
			r.createCell(12).setCellValue(getDouble(rf_in_d));
			r.createCell(13).setCellValue(getDouble(rf_e_d));
		
			r = sheet.createRow(rowNum++);
			r.createCell(7).setCellValue("RM");
			r.getCell(7).setCellStyle(r_style);
		
			r.createCell(8).setCellValue("1%");
			r.getCell(8).setCellStyle(r_style);
			
			r.createCell(9).setCellValue(getDouble(rm_if_d));
			r.createCell(10).setCellValue(getDouble(rm_ib_d));
			r.createCell(11).setCellValue(getDouble(rm_r_d));
			r.createCell(12).setCellValue(getDouble(rm_in_d));
			r.createCell(13).setCellValue(getDouble(rm_e_d));
			
			r = sheet.createRow(rowNum++);
			
			r = sheet.createRow(rowNum++);
			r.createCell(10).setCellValue("Sumas y Saldos");
			r.getCell(10).setCellStyle(r_style);
			r.createCell(11).setCellValue("Resultado Mod 111");
			r.getCell(11).setCellStyle(r_style);
			r.createCell(12).setCellValue("VALIDACIÓN");
			r.getCell(12).setCellStyle(r_style);
			
			r = sheet.createRow(rowNum++);
			r.createCell(9).setCellValue("Coincidencia en 475101");
			r.getCell(9).setCellStyle(r_style);
			
			String v475101 = validation.get("475101");
			r.createCell(10).setCellValue(getDouble(v475101));
			r.createCell(11).setCellValue(getDouble(rp_r_d));
			r.createCell(12).setCellValue("NO COINCIDEN");
			
			if(v475101 !=null) {
				// Unlike the 475103 check, the signs are kept here. A negative sum therefore
				// matches only an expected value that carries the same minus sign.
				if(rp_r_d.replace(".", ",").equals(v475101.replace(".", ""))){
					r.createCell(12).setCellValue("COINCIDEN");
				}
			}
			
			r = sheet.createRow(rowNum++);
			
			r.createCell(9).setCellValue("Coincidencia en 475102");
			r.getCell(9).setCellStyle(r_style);
			
			String v475102 = validation.get("475102");
			r.createCell(10).setCellValue(getDouble(v475102));
			r.createCell(11).setCellValue(getDouble(rf_r_d));
			r.createCell(12).setCellValue("NO COINCIDEN");
			
			if(v475102!=null) {
				if(rf_r_d.replace(".", ",").equals(v475102.replace(".", ""))){
					r.createCell(12).setCellValue("COINCIDEN");
				}
			}
			
		}
		// The caller gets the totals, the chosen model ("111" or "115") and the still-open output
		// workbook. Nothing is written to disk here.
		t.setTotales(totales);
		files_complete.setTotales(t);	
		files_complete.setModelo(modelo);
		files_complete.setRfiles(diario);
		
		// Closes the uploaded workbook. The output workbook inside RFiles stays open for the
		// caller to write and close.
		workbook.close();
		
		return files_complete;
	}

	/**
	 * Builds the processed workbook for models 111/115 from the uploaded file,
	 * filling the journal sheet and the model totals.
	 */
	public RFiles generateFile111(byte[] file_bytes, String name, HashMap<String, String> validation) throws IOException, EncryptedDocumentException, InvalidFormatException {
		// Does the same processing as generateFile115 with different totals keys. "07111" holds
		// the operation count in both branches, and "08111" and "09111" hold the base and
		// retention text of the last total line.
		Totales t = new Totales();
		
		RFiles files_complete = new RFiles();
		List<RFiles> filesResponse = new ArrayList<>();
		List<File> finalFiles = new ArrayList<>();
		ArrayList<HashMap<String, Double>> sumas_list = new ArrayList<HashMap<String, Double>>();
		ArrayList<HashMap<String, Double>> saldos_lits = new ArrayList<HashMap<String, Double>>();
		HashMap<String, String> totales = new HashMap<String, String>();
		HashMap<String, Double> sumas = new HashMap<String, Double>();
		HashMap<String, Double> saldos = new HashMap<String, Double>();
		
		Workbook workbook2 = null;
		XSSFWorkbook w349 = null; 
		String controles_name = "";
		String rp_sum = "";
		String rf_sum =  "";
		String sumas_file = "";
		String resultado = "";
		String resultados = "";
		
		Workbook workbook = null;
		FileInputStream file2 = null;
		
		// The processed sheet is built here and handed back unsaved. The uploaded workbook is only
		// read, and it is closed before returning.
		XSSFWorkbook diario = new XSSFWorkbook();
		XSSFSheet sheet = diario.createSheet("Mod. Procesado");
		
		String[] columns = {"Asiento", "Fecha", "Concepto", "Documento",
				"Comentario", "Cuenta 3 Dig", "Cuenta 4 Dig", "Cuenta", "Nombre", "Inicial", "Debe", 
				"Haber", "Final"};
		XSSFRow headerRow = sheet.createRow(0);
		 
        // Creamos las cabeceras
        for (int i = 0; i < columns.length; i++) {
            Cell cell_w = headerRow.createCell(i);
            cell_w.setCellValue(columns[i]);
        }
		
		// Reads the upload from the byte array. A failure to open it reaches the caller as one of
		// the declared exceptions, before any output row exists.
		workbook = WorkbookFactory.create(new ByteArrayInputStream(file_bytes));
		
		Sheet s = workbook.getSheetAt(0);
		String model = new String(); 
		// This is the index of the last row, not a count: a sheet whose last row is row 40 gives
		// 40, and the loop runs through row 40.
		int rowcount = s.getLastRowNum();
		
		// get formatter
		DataFormatter formatter = new DataFormatter();
		 List<Cell> celdasconstrain = new ArrayList<Cell>();
		 CellStyle style = diario.createCellStyle();
		 style.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
		 style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		 
		 CellStyle sp_style = diario.createCellStyle();
		 sp_style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		 sp_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		 
		 XSSFCellStyle t_style = diario.createCellStyle();
		 t_style.setFillForegroundColor(new XSSFColor(new Color(255,229,152)));
		 t_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		 
		 XSSFCellStyle r_style = diario.createCellStyle();
		 r_style.setFillForegroundColor(new XSSFColor(new Color(0,176,240)));
		 r_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		 
		String repeat= "";
		int rowNum=0;
		
		 // The title rows come from the first cell of source rows 0 and 1. A file without those
		 // rows fails with a NullPointerException at this point.
		 XSSFRow rh =  sheet.createRow(rowNum++);
		 
		rh.createCell(0).setCellValue(formatter.formatCellValue(s.getRow(0).getCell(0)));
		rh.getCell(0).setCellStyle(style);
		
		 rh  =  sheet.createRow(rowNum++);
		
		rh.createCell(0).setCellValue(formatter.formatCellValue(s.getRow(1).getCell(0)));
		rh.getCell(0).setCellStyle(style);
		
		 rh =  sheet.createRow(rowNum++);
		rh.createCell(1).setCellValue("Nºact");
		rh.getCell(1).setCellStyle(style);
		rh.createCell(2).setCellValue("Nº cta.");
		rh.getCell(2).setCellStyle(style);
		rh.createCell(4).setCellValue("NIF");
		rh.getCell(4).setCellStyle(style);
		rh.createCell(7).setCellValue("Dirección");
		rh.getCell(7).setCellStyle(style);
		
		 rh =  sheet.createRow(rowNum++);
		rh.createCell(1).setCellValue("FeCont");
		rh.getCell(1).setCellStyle(style);
		rh.createCell(3).setCellValue("Nº doc.");
		rh.getCell(3).setCellStyle(style);
		rh.createCell(5).setCellValue("FeDoc");
		rh.getCell(5).setCellStyle(style);
		rh.createCell(6).setCellValue("Nº referencia");
		rh.getCell(6).setCellStyle(style);
		rh.createCell(8).setCellValue("Có");
		rh.getCell(8).setCellStyle(style);
		rh.createCell(9).setCellValue("Impte.fact.");
		rh.getCell(9).setCellStyle(style);
		rh.createCell(10).setCellValue("Importe base");
		rh.getCell(10).setCellStyle(style);
		rh.createCell(11).setCellValue("Retenciones");
		rh.getCell(11).setCellStyle(style);
		rh.createCell(12).setCellValue("Importe neto");
		rh.getCell(12).setCellStyle(style);
		rh.createCell(13).setCellValue("Exento");
		rh.getCell(13).setCellStyle(style);
		
		//RP RF RM RL
		Double rp_if = 0.0, rp_ib = 0.0, rp_r = 0.0, rp_in = 0.0, rp_e = 0.0;
		Double rf_if = 0.0, rf_ib = 0.0, rf_r = 0.0, rf_in = 0.0, rf_e = 0.0;
		Double rm_if = 0.0, rm_ib = 0.0, rm_r = 0.0, rm_in = 0.0, rm_e = 0.0;
		Double rl_if = 0.0, rl_ib = 0.0, rl_r = 0.0, rl_in = 0.0, rl_e = 0.0;
		
		// Starts as "111" and becomes "115" at the first line whose code contains RL, and never
		// changes back. Only the sum groups of the final model appear in the summary.
		String modelo = "111";
		
		String op = "";
		XSSFRow rh_s = sheet.getRow(0);
		rh_s.setRowStyle(style);
		rh_s = sheet.getRow(1);
		rh_s.setRowStyle(style);
		rh_s = sheet.getRow(2);
		rh_s.setRowStyle(style);
		rh_s = sheet.getRow(3);
		rh_s.setRowStyle(style);
		
		
		// Scans from row 4 to the last row. The four checks in the body are independent, so one
		// source row can yield a detail row, a group header row, a total row or a footer row.
		for(int row = 4; row <= rowcount; row++) {
			
			if(s.getRow(row) != null) {
				int cellcount = s.getRow(row).getLastCellNum();
		
					// A detail line has more than three characters in column 1 and none of the
					// heading or footer marker texts. Marker texts such as "Nºact" are matched
					// anywhere in the cell, not only as the whole value.
					if ((formatter.formatCellValue(s.getRow(row).getCell(1)).length() > 3) && 
						(!formatter.formatCellValue(s.getRow(row).getCell(1)).contains("Nºact")) &&
						(!formatter.formatCellValue(s.getRow(row).getCell(1)).contains("FeCont")) &&
						(!formatter.formatCellValue(s.getRow(row).getCell(1)).contains("***")) &&
						(!formatter.formatCellValue(s.getRow(row).getCell(1)).contains("Sociedad")) &&
						(!formatter.formatCellValue(s.getRow(row).getCell(1)).contains("Có")) &&
						(!formatter.formatCellValue(s.getRow(row).getCell(1)).contains("Nº registros borrados en QSTRE:")) &&
						(!formatter.formatCellValue(s.getRow(row).getCell(1)).contains("Nº de registros entrados en QSTRE:"))) {
						
							XSSFRow r =  sheet.createRow(rowNum++);
							r.createCell(1).setCellValue(formatter.formatCellValue(s.getRow(row).getCell(1))); //Nºact
							r.createCell(3).setCellValue(formatter.formatCellValue(s.getRow(row).getCell(5))); //Nº doc.
							r.createCell(5).setCellValue(formatter.formatCellValue(s.getRow(row).getCell(9))); //FechaDoc
							r.createCell(6).setCellValue(formatter.formatCellValue(s.getRow(row).getCell(11))); //Nº referencia
							r.createCell(8).setCellValue(formatter.formatCellValue(s.getRow(row).getCell(18))); //Có
							r.getCell(8).setCellStyle(r_style);
							
							
							
							// The else-if chain gives RL precedence over RP, RF and RM. Each
							// branch adds the five amount columns to its sums and writes the rate
							// text in output column 7.
							if(formatter.formatCellValue(s.getRow(row).getCell(18)).contains("RL")) {
								modelo = "115";
								r.createCell(7).setCellValue("19%");//%
								rl_if = rl_if + getDouble(formatter.formatCellValue(s.getRow(row).getCell(21)));
								rl_ib = rl_ib + getDouble(formatter.formatCellValue(s.getRow(row).getCell(23)));
								rl_r  = rl_r + getDouble(formatter.formatCellValue(s.getRow(row).getCell(25)));
								
								System.out.println("Double = " + rl_r);
								
								rl_in = rl_in + getDouble(formatter.formatCellValue(s.getRow(row).getCell(27)));
								rl_e  = rl_e + getDouble(formatter.formatCellValue(s.getRow(row).getCell(29)));
								
							}else if(formatter.formatCellValue(s.getRow(row).getCell(18)).contains("RP")) {
								 
								 rp_if = rp_if + getDouble(formatter.formatCellValue(s.getRow(row).getCell(21)));
								 rp_ib = rp_ib + getDouble(formatter.formatCellValue(s.getRow(row).getCell(23)));
								 rp_r  = rp_r + getDouble(formatter.formatCellValue(s.getRow(row).getCell(25)));
								 
								 System.out.println("Double = " + rp_r);
								 
								 rp_in = rp_in + getDouble(formatter.formatCellValue(s.getRow(row).getCell(27)));
								 rp_e = rp_e + getDouble(formatter.formatCellValue(s.getRow(row).getCell(29)));
								 r.createCell(7).setCellValue("15%");//% 
								 
							 }else if(formatter.formatCellValue(s.getRow(row).getCell(18)).contains("RF")) {
								 rf_if = rf_if + getDouble(formatter.formatCellValue(s.getRow(row).getCell(21))); 
								 rf_ib = rf_ib + getDouble(formatter.formatCellValue(s.getRow(row).getCell(23)));
								 rf_r  = rf_r + getDouble(formatter.formatCellValue(s.getRow(row).getCell(25)));
								 rf_in = rf_in + getDouble(formatter.formatCellValue(s.getRow(row).getCell(27)));
								 rf_e = rf_e + getDouble(formatter.formatCellValue(s.getRow(row).getCell(29))); 
								 r.createCell(7).setCellValue("7%");//% 
							 }else if(formatter.formatCellValue(s.getRow(row).getCell(18)).contains("RM")) {
								 rm_if = rm_if + getDouble(formatter.formatCellValue(s.getRow(row).getCell(21)));
								 rm_ib = rm_ib + getDouble(formatter.formatCellValue(s.getRow(row).getCell(23)));
								 rm_r  = rm_r + getDouble(formatter.formatCellValue(s.getRow(row).getCell(25)));
								 rm_in = rm_in + getDouble(formatter.formatCellValue(s.getRow(row).getCell(27)));
								 rm_e = rm_e + getDouble(formatter.formatCellValue(s.getRow(row).getCell(29)));
								 r.createCell(7).setCellValue("1%");//%
							}
							 
							// Lines whose code matches none of the four have no column 7 cell, so
							// the null check is needed before styling it.
							if(r.getCell(7) != null) {
								r.getCell(7).setCellStyle(r_style);
							}
								 
							
							
							r.createCell(9).setCellValue(getDouble(formatter.formatCellValue(s.getRow(row).getCell(21)))); //Imp.fac.
							r.createCell(10).setCellValue(getDouble(formatter.formatCellValue(s.getRow(row).getCell(23)))); //Imp.base
							r.createCell(11).setCellValue(getDouble(formatter.formatCellValue(s.getRow(row).getCell(25)))); //Retenciones	
							r.createCell(12).setCellValue(getDouble(formatter.formatCellValue(s.getRow(row).getCell(27)))); //Imp.neto	
							r.createCell(13).setCellValue(getDouble(formatter.formatCellValue(s.getRow(row).getCell(29)))); //Exento		
							
							
							System.out.println("Valor = " + formatter.formatCellValue(s.getRow(row).getCell(1)));
								 
								
					}
					
				// A group header has one to three characters in column 1. It is written once even
				// when the source repeats it on consecutive rows, because repeat holds the last
				// one written. Output columns 1, 2, 4 and 7 take source columns 1, 4, 8 and 13.
				if ((formatter.formatCellValue(s.getRow(row).getCell(1)).length() >= 1) &&
					(formatter.formatCellValue(s.getRow(row).getCell(1)).length() <= 3) && 
					(!formatter.formatCellValue(s.getRow(row).getCell(1)).contains("Nºact")) &&
					(!formatter.formatCellValue(s.getRow(row).getCell(1)).contains("FeCont")) && 
					(!formatter.formatCellValue(s.getRow(row).getCell(1)).contains("***")) &&
					(!formatter.formatCellValue(s.getRow(row).getCell(1)).contains("Sociedad")) &&
					(!formatter.formatCellValue(s.getRow(row).getCell(1)).contains("Có")) &&
					(!formatter.formatCellValue(s.getRow(row).getCell(1)).contains("Nº registros borrados en QSTRE:")) &&
					(!formatter.formatCellValue(s.getRow(row).getCell(1)).contains("Nº de registros entrados en QSTRE:")) && 
					(!repeat.equals(formatter.formatCellValue(s.getRow(row).getCell(1))))) {
					
					XSSFRow r =  sheet.createRow(rowNum++);
					op = formatter.formatCellValue(s.getRow(row).getCell(1));
					
					r.createCell(1).setCellValue(formatter.formatCellValue(s.getRow(row).getCell(1)));
					r.createCell(2).setCellValue(formatter.formatCellValue(s.getRow(row).getCell(4)));
					r.createCell(4).setCellValue(formatter.formatCellValue(s.getRow(row).getCell(8)));
					r.createCell(7).setCellValue(formatter.formatCellValue(s.getRow(row).getCell(13)));
					
					repeat = formatter.formatCellValue(s.getRow(row).getCell(1));
					
				}
				 
				// A total line leaves one empty row, then writes a styled row with the five
				// amounts and adds a separator row. 08111 and 09111 keep the base and retention
				// cells as raw text, so the last total line in the file wins.
				if(formatter.formatCellValue(s.getRow(row).getCell(18)).contains("**")) {
					
					System.out.println("TOTAL = " + formatter.formatCellValue(s.getRow(row).getCell(18)));
					
					rowNum++;
					XSSFRow r =  sheet.createRow(rowNum++);
					r.createCell(9).setCellValue(getDouble(formatter.formatCellValue(s.getRow(row).getCell(21))));
						r.getCell(9).setCellStyle(t_style);
						totales.put("08111", formatter.formatCellValue(s.getRow(row).getCell(23)));
					r.createCell(10).setCellValue(getDouble(formatter.formatCellValue(s.getRow(row).getCell(23))));
						r.getCell(10).setCellStyle(t_style);
						totales.put("09111", formatter.formatCellValue(s.getRow(row).getCell(25)));
					r.createCell(11).setCellValue(getDouble(formatter.formatCellValue(s.getRow(row).getCell(25))));
						r.getCell(11).setCellStyle(t_style);
					r.createCell(12).setCellValue(getDouble(formatter.formatCellValue(s.getRow(row).getCell(27))));
						r.getCell(12).setCellStyle(t_style);
					r.createCell(13).setCellValue(getDouble(formatter.formatCellValue(s.getRow(row).getCell(29))));
						r.getCell(13).setCellStyle(t_style);
						
					
						r =  sheet.createRow(rowNum++);
						
					r.setRowStyle(sp_style);
					
				}
				// These are the footer counts. The deleted-records text copies source column 14
				// and the entered-records text copies column 15, both into output column 4.
				if(formatter.formatCellValue(s.getRow(row).getCell(1)).contains("Nº registros borrados en QSTRE:")) {
					XSSFRow r =  sheet.createRow(rowNum++);
					r.createCell(1).setCellValue("Nº registros borrados en QSTRE:");
					r.createCell(4).setCellValue(formatter.formatCellValue(s.getRow(row).getCell(14)));
				}
				if(formatter.formatCellValue(s.getRow(row).getCell(1)).contains("Nº de registros entrados en QSTRE:")) {
					XSSFRow r =  sheet.createRow(rowNum++);
					r.createCell(1).setCellValue("Nº de registros entrados en QSTRE:");
					r.createCell(4).setCellValue(formatter.formatCellValue(s.getRow(row).getCell(15)));
				}
					
			}
		}
		
		// Chooses the summary from the final model. RP, RF and RM rows with two validation rows
		// are written when no RL line was seen; otherwise one RL row with its validation row is
		// written.
		if(!modelo.contains("115")) {
		XSSFRow r =  sheet.createRow(rowNum++);
		r.createCell(1).setCellValue("Número de operaciones: ");
		totales.put("07111", op);
		r.createCell(2).setCellValue(op);
	
		// Each sum is rounded by DecimalFormat to at most two decimals, for example 99.999 to
		// "100". The text is then read back with getDouble so the summary cells hold numbers.
		String rp_if_d = new DecimalFormat("#.##").format(rp_if);
		String rp_ib_d = new DecimalFormat("#.##").format(rp_ib);
		String rp_r_d = new DecimalFormat("#.##").format(rp_r);
		String rp_in_d = new DecimalFormat("#.##").format(rp_in);
		String rp_e_d = new DecimalFormat("#.##").format(rp_e);
		String rf_if_d = new DecimalFormat("#.##").format(rf_if);
		String rf_ib_d = new DecimalFormat("#.##").format(rf_ib);
		String rf_r_d = new DecimalFormat("#.##").format(rf_r);
		String rf_in_d = new DecimalFormat("#.##").format(rf_in);
		String rf_e_d = new DecimalFormat("#.##").format(rf_e);
		String rm_if_d = new DecimalFormat("#.##").format(rm_if);
		String rm_ib_d = new DecimalFormat("#.##").format(rm_ib);
		String rm_r_d = new DecimalFormat("#.##").format(rm_r);
		String rm_in_d = new DecimalFormat("#.##").format(rm_in);
		String rm_e_d = new DecimalFormat("#.##").format(rm_e);
		
		
		
		
		r.createCell(7).setCellValue("RP");
		r.getCell(7).setCellStyle(r_style);
		r.createCell(8).setCellValue("15%");
		r.getCell(8).setCellStyle(r_style);
		
		
		
		r.createCell(9).setCellValue(getDouble(rp_if_d));
		
		r.createCell(10).setCellValue(getDouble(rp_ib_d));
		r.createCell(11).setCellValue(getDouble(rp_r_d));
		r.createCell(12).setCellValue(getDouble(rp_in_d));
		r.createCell(13).setCellValue(getDouble(rp_e_d));
		
		r = sheet.createRow(rowNum++);
		r.createCell(7).setCellValue("RF");
		r.getCell(7).setCellStyle(r_style);
		r.createCell(8).setCellValue("7%");
		r.getCell(8).setCellStyle(r_style);
		r.createCell(9).setCellValue(getDouble(rf_if_d));
		r.createCell(10).setCellValue(getDouble(rf_ib_d));
		r.createCell(11).setCellValue(getDouble(rf_r_d));
		r.createCell(12).setCellValue(getDouble(rf_in_d));
		r.createCell(13).setCellValue(getDouble(rf_e_d));
		
		r = sheet.createRow(rowNum++);
		r.createCell(7).setCellValue("RM");
		r.getCell(7).setCellStyle(r_style);
		r.createCell(8).setCellValue("1%");
		r.getCell(8).setCellStyle(r_style);
		r.createCell(9).setCellValue(getDouble(rm_if_d));
		r.createCell(10).setCellValue(getDouble(rm_ib_d));
		r.createCell(11).setCellValue(getDouble(rm_r_d));
		r.createCell(12).setCellValue(getDouble(rm_in_d));
		r.createCell(13).setCellValue(getDouble(rm_e_d));
		
		// Two rows are created one after the other. The first stays empty as a spacer before the
		// labels row.
		r = sheet.createRow(rowNum++);
		r = sheet.createRow(rowNum++);
		
		r.createCell(10).setCellValue("Sumas y Saldos");
		r.getCell(10).setCellStyle(r_style);
		r.createCell(11).setCellValue("Resultado Mod 111");
		r.getCell(11).setCellStyle(r_style);
		r.createCell(12).setCellValue("VALIDACIÓN");
		r.getCell(12).setCellStyle(r_style);
		
		r = sheet.createRow(rowNum++);
		r.createCell(9).setCellValue("Coincidencia en 475101");
		r.getCell(9).setCellStyle(r_style);
		
		
		// A missing validation key shows 0 in the cell and always leaves "NO COINCIDEN", because
		// the match is only tried for a non-null value.
		String v475101 = validation.get("475101");
		r.createCell(10).setCellValue(getDouble(v475101));
		
		r.createCell(11).setCellValue(getDouble(rp_r_d));
		r.createCell(12).setCellValue("NO COINCIDEN");
		if(v475101 != null) {
			// The sum has its dot made a comma and is compared with the expected text stripped of
			// its dots, so "1234.5" against "1.234,5" matches.
			if(rp_r_d.replace(".", ",").equals(v475101.replace(".", ""))) {
				r.createCell(12).setCellValue("COINCIDEN");
			}
		}
		
		r = sheet.createRow(rowNum++);
		r.createCell(9).setCellValue("Coincidencia en 475102");
		r.getCell(9).setCellStyle(r_style);
		String v475102 = validation.get("475102");
		r.createCell(10).setCellValue(getDouble(v475102));
		r.createCell(11).setCellValue(getDouble(rf_r_d));
		r.createCell(12).setCellValue("NO COINCIDEN");
		if(v475102 != null) {
			if(rf_r_d.replace(".", ",").equals(v475102.replace(".", ""))) {
				r.createCell(12).setCellValue("COINCIDEN");
			}
		}
		}else {
			XSSFRow r =  sheet.createRow(rowNum++);
			r.createCell(1).setCellValue("Número de operaciones: ");
			r.createCell(2).setCellValue(op);
			totales.put("07111", op);
		
			
			String rl_if_d = new DecimalFormat("#.##").format(rl_if);
			String rl_ib_d = new DecimalFormat("#.##").format(rl_ib);
			String rl_r_d = new DecimalFormat("#.##").format(rl_r);
			String rl_in_d = new DecimalFormat("#.##").format(rl_in);
			String rl_e_d = new DecimalFormat("#.##").format(rl_e);
			
			r.createCell(7).setCellValue("RL");
			r.getCell(7).setCellStyle(r_style);
			r.createCell(8).setCellValue("19%");
			r.getCell(8).setCellStyle(r_style);
			r.createCell(9).setCellValue(getDouble(rl_if_d));
			r.createCell(10).setCellValue(getDouble(rl_ib_d));
			r.createCell(11).setCellValue(getDouble(rl_r_d));
			r.createCell(12).setCellValue(getDouble(rl_in_d));
			r.createCell(13).setCellValue(getDouble(rl_e_d));
			
			r = sheet.createRow(rowNum++);
			
			
			r.createCell(10).setCellValue("Sumas y Saldos");
			r.getCell(10).setCellStyle(r_style);
			r.createCell(11).setCellValue("Resultado Mod 115");
			r.getCell(11).setCellStyle(r_style);
			r.createCell(12).setCellValue("VALIDACIÓN");
			r.getCell(12).setCellStyle(r_style);
			
			r = sheet.createRow(rowNum++);
			r.createCell(9).setCellValue("Coincidencia en 475103");
			r.getCell(9).setCellStyle(r_style);
			
			
			String v475103 = validation.get("475103");
			r.createCell(10).setCellValue(getDouble(v475103));
			
			r.createCell(11).setCellValue(getDouble(rl_r_d));
			r.createCell(12).setCellValue("NO COINCIDEN");
			if(v475103 != null) {
				// For model 115 the minus signs are removed on both sides before comparing, so a
				// sum of "-300" matches an expected "300".
				if(rl_r_d.replace(".", ",").replace("-", "").equals(v475103.replace(".", "").replace("-", ""))) {
					r.createCell(12).setCellValue("COINCIDEN");
				}
			}
		}
		
		// The results mirror generateFile115: the totals, the model code, and the still-open
		// output workbook.
		t.setTotales(totales);
		files_complete.setTotales(t);
		files_complete.setModelo(modelo);
        
		files_complete.setRfiles(diario);
			
		// Closes the workbook read from the byte array. The output workbook is not closed, because
		// the caller takes it from RFiles.
		workbook.close();
		return files_complete;
	}
	
	
	/**
	 * Builds the VAT workbook from a journal export. Deductible lines go to a sheet named after
	 * the file, with VAT check cells and a country code added; non-deductible lines go to a sheet
	 * "390". D1, C4 and non-UK ZX lines are also collected for 349, together with subtotals per
	 * code.
	 */
	public RFiles generateFile303(byte[] file_bytes, String name) throws IOException {
		
		// Maps each country name to its code and is loaded from the database once per call. A name
		// missing from it leaves the code empty, and the VAT check is then skipped for that row.
		HashMap<String,String> paises = getCatalog();
		HashMap<String,String> totales = new HashMap<>();
		HashMap<String,String> totales_iva = new HashMap<>();
		HashMap<String,ArrayList<String>> d1_349= new HashMap<>();
		ArrayList<Registros> d1349= new ArrayList<>();
		ArrayList<Registros> zx349= new ArrayList<>();
		RFiles files_complete  = new RFiles();
		
		
		DataFormatter formatter = new DataFormatter();
		String rp_sum="";
		String rf_sum="";
		String sumas_file="";
		String resultado="";
		String resultados="";
		Workbook workbook=null;
		FileInputStream fileStream = null;
		String[] arr_res=null;
		ArrayList<Registros> reg_431 = new ArrayList<>();
		String d1="1";
		String t_d1 = "";
		String t_d2="";
		String t_d3="";
		// d1 is the suffix for D1 and C4 subtotal keys: "1" for a file name containing LFR and "2"
		// for any other. This lets an LFR file and another file keep separate totals for the same
		// codes.
		if (name.contains("LFR")) {
			d1="1";
		} else {
			d1="2";
		}
		// There are two output sheets. Rows whose code contains N3, S0, SX or V0 go to "390", and
		// all other data rows go to the sheet named after the file; the first eight source rows
		// are copied to both.
		XSSFWorkbook diario = new XSSFWorkbook();
		XSSFSheet sheet = diario.createSheet(name);
		XSSFSheet sheet_nd = diario.createSheet("390");
		
		try {
			
			// Open failures of the encrypted or format kind are rethrown as IOException with the
			// file name in front. A plain IOException is logged and rethrown unchanged.
			workbook = WorkbookFactory.create(new ByteArrayInputStream(file_bytes));
			LOGGER.info("Procesando archivo "+name+"- Modelo 303");
		} catch (EncryptedDocumentException e) {	
			throw new IOException(name + ": " + e.getMessage(), e);
		} catch (InvalidFormatException e) {
			throw new IOException(name + ": " + e.getMessage(), e);
		}catch (IOException e) {
			LOGGER.error(e.getMessage());
			throw e;
		}
		
		Sheet s = workbook.getSheetAt(0);
		int rowcount = s.getLastRowNum();
		LOGGER.info("Total de registros a procesar: " + rowcount);
		DataFormatter formatter2 = new DataFormatter();
		ArrayList<String> zi_341 = new ArrayList<>();
		CellStyle style = diario.createCellStyle();
		style.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		int rowNum = 0;
		int rowNum_nd = 0;
		
		ArrayList<String> zi_341_nd = new ArrayList<>();
		String nif = "";
		// Red, green and blue component tables, read together at index color_val_i to colour
		// output column 16 of deductible rows. Each index gives one colour.
		int[] code_val = {249,133,245,115,203,229,246,183,52,210,229,175};
		int[] code_val_1 = {231,193,183,198,67,231,221,149,152,180,152,122};
		int[] code_val_2 = {159,233,177,182,53,233,204,11,219,222,102,197};
		int color_val_i=0;
		// Red and blue component of the colour for non-deductible rows; the green stays fixed at
		// 100.
		int code_val2 = 10;
		String color_code="";
		String color_code2 = "";
		// iva holds the rate from column 14 of the latest deductible row. It is used when a P0 or
		// RN subtotal needs a computed VAT amount.
		int iva = 0;
		// type records which branch handled the current row: 1 non-deductible, 2 deductible
		// detail, 3 deductible subtotal. Header rows leave it as it was, so it is 0 for them. The
		// colouring step after the column loop reads it.
		int type = 0;
		Double calculo = 0.0;
		type = 0;
		for (int row = 0; row <= rowcount; row++) {
				ArrayList<String> pos = new ArrayList<>();
				if (s.getRow(row)!= null) {
					int columncount = s.getRow(row).getLastCellNum();
					int col2=0;
		// Rows 0 to 7 are the heading block. They are copied to both sheets with the yellow style,
		// applied both per cell and per row.
		if (row<=7) {
			XSSFRow r_nd    = sheet_nd.createRow(rowNum_nd++);
			XSSFRow r = sheet.createRow(rowNum++);
			    for (int col = 0; col < columncount; col++) {
			    	// Output columns 8 and 18 are left blank here. Decrementing col makes the same
			    	// source column be read again on the next pass, so source column c lands at c
			    	// for c < 8, at c + 1 for 8 to 16, and at c + 2 from 17 on.
			    	if (col2 == 8 || col2 == 18) {
			    		col = col-1;
			    		r_nd.createCell(col2).setCellValue("");
			    		r.createCell(col2).setCellValue("");
			    	}
			    	else {
				    	r_nd.createCell(col2).setCellValue(formatter.formatCellValue(s.getRow(row).getCell(col)));
				    	r.createCell(col2).setCellValue(formatter.formatCellValue(s.getRow(row).getCell(col)));
			    	}
			    	r.getCell(col2).setCellStyle(style);
			    	r_nd.getCell(col2).setCellStyle(style);
			    	col2++;
			    }
			    XSSFRow rh_s = sheet.getRow(rowNum-1);
			    rh_s.setRowStyle(style);		    
		    	rh_s = sheet_nd.getRow(rowNum_nd-1);
			    rh_s.setRowStyle(style);
		 }else {
			 

// NO DEDUCIBLE
			 
			if (formatter.formatCellValue(s.getRow(row).getCell(13)).contains("N3")
			 ||
					(formatter.formatCellValue(s.getRow(row).getCell(13)).contains("S0")) 
			 ||
					(formatter.formatCellValue(s.getRow(row).getCell(13)).contains("SX"))
			 ||
					(formatter.formatCellValue(s.getRow(row).getCell(13)).contains("V0"))
			 ) {
					// The non-deductible test reads source column 13 with contains, so any code
					// holding N3, S0, SX or V0 is routed to the "390" sheet.
					type = 1;
					XSSFRow r_nd    = sheet_nd.createRow(rowNum_nd++);
					    // Uses the same two-gap shift as the heading rows, so this sheet's columns
					    // 11, 12 and 13 hold source columns 10, 11 and 12.
					    for (int col = 0; col < columncount; col++) {
					    	if (col2 == 8 || col2 == 18) {
					    		col = col-1;
					    		r_nd.createCell(col2).setCellValue("");
					    	}
					    	else {
						    	r_nd.createCell(col2).setCellValue(formatter.formatCellValue(s.getRow(row).getCell(col)));
					    	}
					    	// An empty source column 9 marks a subtotal line. Its column 10 and 11
					    	// values are kept as the total and VAT under the row's code, replacing
					    	// any earlier subtotal with that code, and an empty spacer row
					    	// follows.
					    	if (col == 9 && formatter.formatCellValue(s.getRow(row).getCell(col)).equals("")) {
					    		totales.put(formatter.formatCellValue(s.getRow(row).getCell(13)), formatter.formatCellValue(s.getRow(row).getCell(10)));
					    		totales_iva.put(formatter.formatCellValue(s.getRow(row).getCell(13)), formatter.formatCellValue(s.getRow(row).getCell(11)));
							    sheet_nd.createRow(rowNum_nd++);
					    	}
					    	col2++;
					    }
				}
				else {
// DEDUCIBLES
					type = 2;
			    	// Deductible rows widen the gaps: the gap at output 8 takes three cells and
			    	// the gap at 18 takes one. Source c stays at c below 8, moves to c + 3 for 8
			    	// to 14, and to c + 4 from 15 on, so output 16 holds the code from source 13.
			    	XSSFRow r = sheet.createRow(rowNum++);
			    	
				    for (int col = 0; col < columncount; col++) {
					
				    	if (col2 != 8 && col2 != 18) {
				    		r.createCell(col2).setCellValue(formatter.formatCellValue(s.getRow(row).getCell(col)));
				    		if (col == 14) {
				    			// The rate is read through getDouble, so "21", "21,0" and an empty
				    			// cell (0) are taken. The value stays in iva for later rows.
				    			iva = getDouble(formatter.formatCellValue(s.getRow(row).getCell(col))).intValue();
				    		}
				    	}
				    	else {
				    		// The same source column is read again on the next pass, as in the
				    		// other sheets, while col2 alone advances past the inserted cells.
				    		col=col-1;
				    		// Source column 16 holds the country name. The catalogue turns it into
				    		// the code used for the VAT check and written to output column 18.
				    		String code_p = paises.get(formatter.formatCellValue(s.getRow(row).getCell(16)));
		    				if (code_p== null)
		    				{
		    					code_p = "";
		    				}
				    		if (col2 == 8)
				    		{
				    			// Column 7 gives the VAT number checked below, and column 9 gives
				    			// the customer name used for the catalogue search.
				    			nif = formatter.formatCellValue(s.getRow(row).getCell(7));
				    			String nom_cliente = formatter.formatCellValue(s.getRow(row).getCell(9));
				    			String consta="";
				    			// The check runs only for codes D1, ZX and C4, with a number of at
				    			// least nine characters and a known country. Other rows get one
				    			// empty cell, and col2 skips the two cells after it.
				    			if (	(formatter.formatCellValue(s.getRow(row).getCell(13)).equals("D1") || 
							    				formatter.formatCellValue(s.getRow(row).getCell(13)).equals("ZX") || 
							    				formatter.formatCellValue(s.getRow(row).getCell(13)).equals("C4") )  	
							    				&&(nif.length()>=9)
							    				&& !(code_p.equals(""))
							    		) 
					    			
					    		{
					    			
					    			String vat = "";
					    			// A number starting with two letters loses them, and dashes
					    			// are then dropped, so "AB-123456789" becomes "123456789". The
					    			// length test above makes substring(0, 2) safe.
					    			if (nif.substring(0, 2).matches("[a-zA-Z][a-zA-Z]")) {
					    				vat= nif.substring(2, nif.length());
					    			}
					    			else {
					    				vat=nif;
					    			}
					    			vat = vat.replace("-", "");
					    			try
					    			{	
						    			CheckVatResponse response = viesClientRepository.getValidation( code_p, vat);
						    			// A negative answer falls back to cifCatalog. The cells at
						    			// col2, col2 + 1 and col2 + 2 then get the catalogue tax
						    			// ID, the catalogue name and the status, styled with
						    			// nocons_style when no entry matched and const_style when
						    			// one did.
						    			if (!response.isValid()) {		    				
						    				r.createCell(col2).setCellValue("NO CONSTA");
						    				consta="NO CONSTA";
						    				String noConsta="";
						    				int v=0;
						    				String status="NO CONSTA";
						    				String nomCliente="";
						    				XSSFCellStyle const_style = diario.createCellStyle();
						    				XSSFCellStyle nocons_style = diario.createCellStyle();
						    				const_style.setFillForegroundColor(new XSSFColor(new Color(0, 176, 240)));
						    				const_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
						    				nocons_style.setFillForegroundColor(new XSSFColor(new Color(255, 192, 0)));
						    				nocons_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
						    				
						    				noConsta="";
						    				// The whole catalogue is read for each such row, and
						    				// the last matching entry wins. An empty customer name
						    				// is contained in every catalogue name, so it takes
						    				// the last entry for that country.
						    				List<CifCatalog> cifFind = cifCatalog.findAll();
						    				nom_cliente = nom_cliente.replace(",","").replace(".", "").replace(" ","");
						    				for (CifCatalog cifs:cifFind) {
						    						if (cifs.getNombre().replace(",","").replace(".", "").replace(" ","").contains(nom_cliente) && cifs.getPais().equals(code_p)) {
						    							noConsta=cifs.getCif();
						    							nomCliente = cifs.getNombre();
						    							status="CONSTA";
						    							v=2;
						    						}
						    				}	
				    						if (noConsta=="") {
							    				noConsta ="NO SE ENCONTRÓ EN CATÁLOGO";
							    				v=0;
						    				}			    				
						    				if (v==0) {
							    				r.createCell(col2++).setCellValue(noConsta);
							    				r.getCell(col2-1).setCellStyle(nocons_style);
							    				r.createCell(col2++).setCellValue(nomCliente);
							    				r.getCell(col2-1).setCellStyle(nocons_style);
							    				r.createCell(col2).setCellValue(status);
							    				r.getCell(col2).setCellStyle(nocons_style);
							    			
						    				}
						    			
						      				else if (v==2) {
						    					r.createCell(col2++).setCellValue(noConsta);
							    				r.getCell(col2-1).setCellStyle(const_style);
							    				r.createCell(col2++).setCellValue(nomCliente);
							    				r.getCell(col2-1).setCellStyle(const_style);
							    				r.createCell(col2).setCellValue(status);
							    				r.getCell(col2).setCellStyle(const_style);
						    				}
						    			}	
						    			else {
											// A valid number leaves the two catalogue cells empty
											// and writes "CONSTA" in the third, all three with
											// val_style.
											consta="CONSTA";
											XSSFCellStyle val_style = diario.createCellStyle();
											val_style.setFillForegroundColor(new XSSFColor(new Color(0, 176, 80)));
											val_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
					    					
						    				r.createCell(col2++).setCellValue("");
				    						r.getCell(col2-1).setCellStyle(val_style);
				    						r.createCell(col2++).setCellValue("");
				    						r.getCell(col2-1).setCellStyle(val_style);
				    						r.createCell(col2).setCellValue("CONSTA");
				    						r.getCell(col2).setCellStyle(val_style);
						    			}					    					
					    			}
					    				catch (Exception e) {
					    					// Any exception from the check is logged with the
					    					// country code and the number, and the row then goes
					    					// through the same catalogue search as a negative
					    					// answer.
					    					String stacktrace = ExceptionUtils.getStackTrace(e);					    					
					    					LOGGER.error ("Error al validar VIES:" + code_p + ", VAT:"+ vat + " :: "+ stacktrace);
		    				r.createCell(col2).setCellValue("NO CONSTA");
		    				consta="NO CONSTA";
		    				String noConsta="";
		    				int v=1;
		    				String status="NO CONSTA";
		    				String nomCliente="";
		    				XSSFCellStyle const_style = diario.createCellStyle();
		    				XSSFCellStyle nocons_style = diario.createCellStyle();
				    		XSSFCellStyle val_style = diario.createCellStyle();
							val_style.setFillForegroundColor(new XSSFColor(new Color(0, 176, 80)));
							val_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
						    				
		    				const_style.setFillForegroundColor(new XSSFColor(new Color(0, 176, 240)));
		    				const_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		    				nocons_style.setFillForegroundColor(new XSSFColor(new Color(255, 192, 0)));
		    				nocons_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		    				
		    				
		    				noConsta="";
		    				// The fallback search here matches the one for a negative answer, so a
		    				// failed check still shows the catalogue entry when one matches.
		    				List<CifCatalog> cifFind = cifCatalog.findAll();
		    				nom_cliente = nom_cliente.replace(",","").replace(".", "").replace(" ","");
		    				for (CifCatalog cifs:cifFind) {
		    						if (cifs.getNombre().replace(",","").replace(".", "").replace(" ","").contains(nom_cliente) && cifs.getPais().equals(code_p)) {
		    							noConsta=cifs.getCif();
		    							nomCliente = cifs.getNombre();
		    							status="CONSTA";
		    							v=2;
		    						}
		    				}	
		    						if (noConsta=="") {
						    				noConsta ="NO SE ENCONTRÓ EN CATÁLOGO";
						    				v=0;
					    				}			    				
						    				if (v==0) {
							    				r.createCell(col2++).setCellValue(noConsta);
							    				r.getCell(col2-1).setCellStyle(nocons_style);
							    				r.createCell(col2++).setCellValue(nomCliente);
							    				r.getCell(col2-1).setCellStyle(nocons_style);
							    				r.createCell(col2).setCellValue(status);
							    				r.getCell(col2).setCellStyle(nocons_style);
							    			
						    				}
						    			
						      				else if (v==1) {
						      					r.createCell(col2++).setCellValue(noConsta);
							    				r.getCell(col2-1).setCellStyle(val_style);
							    				r.createCell(col2++).setCellValue(nomCliente);
							    				r.getCell(col2-1).setCellStyle(val_style);
							    				r.createCell(col2).setCellValue(status);
							    				r.getCell(col2).setCellStyle(val_style);
						      				}
						      				else if (v==2) {
						    					r.createCell(col2++).setCellValue(noConsta);
							    				r.getCell(col2-1).setCellStyle(const_style);
							    				r.createCell(col2++).setCellValue(nomCliente);
							    				r.getCell(col2-1).setCellStyle(const_style);
							    				r.createCell(col2).setCellValue(status);
							    				r.getCell(col2).setCellStyle(const_style);
						    				}					    					
					    				}
				    		}
				    		 else {
				    			 // With no check, one empty cell is written and col2 moves two
				    			 // further. The following source columns then land at the same
				    			 // output positions as on checked rows.
				    			 r.createCell(col2).setCellValue("");
				    			 col2 += 2;
				    		 }
				    		
				    			// Records for 349 are collected once per row, while the gap at
				    			// output 8 is filled. ZX rows outside "Reino Unido" go to zx349,
				    			// and D1 and C4 rows go to d1349; each carries consta, which is ""
				    			// when no check ran.
				    			if (!(formatter.formatCellValue(s.getRow(row).getCell(13)).equals("D1") || 
						    				formatter.formatCellValue(s.getRow(row).getCell(13)).equals("C4")) 
						    				
				    					)
							   {

									if (formatter.formatCellValue(s.getRow(row).getCell(13)).equals("ZX")) {
										if  (!formatter.formatCellValue(s.getRow(row).getCell(16)).equals("Reino Unido") ) {
											Registros reg_349 = new Registros(	formatter.formatCellValue(s.getRow(row).getCell(3)),
						    							formatter.formatCellValue(s.getRow(row).getCell(7)),
						    							formatter.formatCellValue(s.getRow(row).getCell(9)),
						    							formatter.formatCellValue(s.getRow(row).getCell(12)),
						    							formatter.formatCellValue(s.getRow(row).getCell(13)),
						    							formatter.formatCellValue(s.getRow(row).getCell(16)),
						    							formatter.formatCellValue(s.getRow(row).getCell(17)),
						    							0
						    								 );
										reg_349.setFecha_cont(formatter.formatCellValue(s.getRow(row).getCell(4)));
										reg_349.setFecha_decl(formatter.formatCellValue(s.getRow(row).getCell(5)));
										reg_349.setRef(formatter.formatCellValue(s.getRow(row).getCell(6)));
										reg_349.setConsta(consta);
										reg_349.setAcreedor(formatter.formatCellValue(s.getRow(row).getCell(8)));
										reg_349.setImporte(formatter.formatCellValue(s.getRow(row).getCell(10)));
										reg_349.setImporte_iva(formatter.formatCellValue(s.getRow(row).getCell(11)));
										reg_349.setImporte_brut(formatter.formatCellValue(s.getRow(row).getCell(12)));
										reg_349.setTipo_cod(formatter.formatCellValue(s.getRow(row).getCell(13)));
										reg_349.setDescripcion(formatter.formatCellValue(s.getRow(row).getCell(15)));
										reg_349.setPais_sigla(code_p);
										reg_349.setLf(name);
										zx349.add(reg_349);
										}								
									}
					    				
							   }
				    			else 
							    	{
							    		
		    					if (formatter.formatCellValue(s.getRow(row).getCell(13)).equals("D1") || formatter.formatCellValue(s.getRow(row).getCell(13)).equals("C4") )  {
									Registros reg_349 = new Registros(	formatter.formatCellValue(s.getRow(row).getCell(3)),
		    															formatter.formatCellValue(s.getRow(row).getCell(7)),
		    															formatter.formatCellValue(s.getRow(row).getCell(9)),
		    															formatter.formatCellValue(s.getRow(row).getCell(12)),
		    															formatter.formatCellValue(s.getRow(row).getCell(13)),
		    															formatter.formatCellValue(s.getRow(row).getCell(16)),
		    															formatter.formatCellValue(s.getRow(row).getCell(17)),
		    															0
		    								 );
									reg_349.setFecha_cont(formatter.formatCellValue(s.getRow(row).getCell(4)));
									reg_349.setFecha_decl(formatter.formatCellValue(s.getRow(row).getCell(5)));
									reg_349.setRef(formatter.formatCellValue(s.getRow(row).getCell(6)));
									reg_349.setConsta(consta);
									reg_349.setAcreedor(formatter.formatCellValue(s.getRow(row).getCell(8)));
									reg_349.setImporte(formatter.formatCellValue(s.getRow(row).getCell(10)));
									reg_349.setImporte_iva(formatter.formatCellValue(s.getRow(row).getCell(11)));
									reg_349.setImporte_brut(formatter.formatCellValue(s.getRow(row).getCell(12)));
									reg_349.setTipo_cod(formatter.formatCellValue(s.getRow(row).getCell(13)));
									reg_349.setDescripcion(formatter.formatCellValue(s.getRow(row).getCell(15)));
									reg_349.setPais_sigla(code_p);
									reg_349.setLf(name);
									
									d1349.add(reg_349);
								}
							    		}
							    	
				    		}
				    		else {
				    			// The second gap, output 18, takes the country code. It is empty
				    			// when the name is not in the catalogue.
				    			r.createCell(col2).setCellValue(code_p);
				    		}
				    	}
				    	
					    // An empty source column 6 marks a subtotal line. D1 and C4 subtotals are
					    // keyed as the code plus d1, for example "D12" in a non-LFR file; any
					    // other code is keyed by itself.
					    if (col == 6 && formatter.formatCellValue(s.getRow(row).getCell(col)).equals("")) {
							type=3;
							if (!(formatter.formatCellValue(s.getRow(row).getCell(13)).equals("D1") || formatter.formatCellValue(s.getRow(row).getCell(13)).equals("C4"))) {
								totales.put(formatter.formatCellValue(s.getRow(row).getCell(13)), formatter.formatCellValue(s.getRow(row).getCell(10)));
								totales_iva.put(formatter.formatCellValue(s.getRow(row).getCell(13)), formatter.formatCellValue(s.getRow(row).getCell(11)));
							}
							else {
								totales.put(formatter.formatCellValue(s.getRow(row).getCell(13)) + d1, formatter.formatCellValue(s.getRow(row).getCell(10)));
								totales_iva.put(formatter.formatCellValue(s.getRow(row).getCell(13)) +d1, formatter.formatCellValue(s.getRow(row).getCell(11)));
							}
				    		
				    		// For P0 and RN an extra row follows the subtotal, with a computed VAT
				    		// in column 11: the total without its minus, times iva, divided by
				    		// 100. iva still holds an earlier row's rate, since this row's column
				    		// 14 is read after column 6. A total of "-1.000,00" with iva 21 gives
				    		// "210,0".
				    		String total_vl = formatter.formatCellValue(s.getRow(row).getCell(10));
				    		if (!(formatter.formatCellValue(s.getRow(row).getCell(13)).equals("P0") || formatter.formatCellValue(s.getRow(row).getCell(13)).equals("RN"))) {
				    			
				    			// The D1 subtotal values are held in t_d1..t_d3 only for the
				    			// length of this call. They are written to cells 11 to 13 only
				    			// when d1 is "2", from the subtotal row itself.
				    			if (formatter.formatCellValue(s.getRow(row).getCell(13)).equals("D1") && d1 == "1") {	
				    				sheet.createRow(rowNum++);
				    				t_d1 = formatter.formatCellValue(s.getRow(row).getCell(10));
				    				t_d2 = formatter.formatCellValue(s.getRow(row).getCell(11));
				    				t_d3 = formatter.formatCellValue(s.getRow(row).getCell(12));
				    			}
				    				else if (formatter.formatCellValue(s.getRow(row).getCell(13)).equals("D1") && d1 == "2") {	
				    					XSSFRow r_tot = sheet.createRow(rowNum++);
				    					t_d1 = formatter.formatCellValue(s.getRow(row).getCell(10));
				    					t_d2 = formatter.formatCellValue(s.getRow(row).getCell(11));
				    					t_d3 = formatter.formatCellValue(s.getRow(row).getCell(12));
				    					r_tot.createCell(11).setCellValue(t_d1);
				    					r_tot.createCell(12).setCellValue(t_d2);
				    					r_tot.createCell(13).setCellValue(t_d3);
				    			}
				    			else {
				    				sheet.createRow(rowNum++);
				    			}
				    		}
				    		else {
				    			XSSFRow r_tot = sheet.createRow(rowNum++);
				    			r_tot.createCell(col2).setCellValue(formatter.formatCellValue(s.getRow(row).getCell(col)));
				    			calculo = getDouble(total_vl.replace("-", ""));
				    			calculo = (calculo*iva)/100.0;

				    			r_tot.createCell(11).setCellValue(calculo.toString().replace(".", ","));
				    		}
 				    		
				    	}
				    	
				    	col2++;
				    }
				    
				}	
			}
				// Colours output column 16 of the last deductible row. When its text differs from
				// the last value seen, the index moves on, cycling through 1 to 11, so a run of
				// one code shares a colour. Rows with fewer than 13 cells, such as spacer rows,
				// are left alone.
				if (type == 2) {
			    	int reg = rowNum-1;
			    	XSSFRow rh_s = sheet.getRow(reg);
			    	XSSFCellStyle t_style = diario.createCellStyle();
				    if (rh_s.getLastCellNum() >= 13) {
				    	if (!formatter.formatCellValue(rh_s.getCell(16)).equals(color_code)) {
				    		color_code = formatter.formatCellValue(rh_s.getCell(16));
				    		if (color_val_i == 11)
				    		color_val_i=0;
				    		color_val_i++;
				    	}
				    	t_style.setFillForegroundColor(new XSSFColor(new Color(code_val[color_val_i], code_val_1[color_val_i], code_val_2[color_val_i])));
				    	t_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				    	rh_s.getCell(16).setCellStyle(t_style);
				    }
				}
// Color Nodeducibles
			else if (type == 1) {
			    	int reg = rowNum_nd-1;
			    	XSSFRow rh_s = sheet_nd.getRow(reg);
			    	XSSFCellStyle t_style = diario.createCellStyle();
				    if (rh_s.getLastCellNum() >= 13) {
				    	if (!formatter.formatCellValue(rh_s.getCell(16)).equals(color_code2)) {
				    			// Each change adds 5 to the red and blue components, starting at
				    			// 10. java.awt.Color rejects values above 255, so after 255 they
				    			// start again at 10.
				    			if (code_val2 == 255)
				    			code_val2 = 5;
				    			code_val2 = code_val2+5;
				    			color_code2 = formatter.formatCellValue(rh_s.getCell(16));
				    		}
				    	t_style.setFillForegroundColor(new XSSFColor(new Color(code_val2, 100, code_val2)));
				    	t_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				    	rh_s.getCell(16).setCellStyle(t_style);
				    	}		    		
				}
				
		// For ZX rows from "Reino Unido" and ZI rows from "Polonia", cells 12 to 21 of the most
		// recent row in the deductible sheet are filled red.
		if (formatter.formatCellValue(s.getRow(row).getCell(13)).equals("ZX") 
		&& formatter.formatCellValue(s.getRow(row).getCell(16)).equals("Reino Unido")) {
		    XSSFRow rh_s = sheet.getRow(rowNum-1);
		    XSSFCellStyle red_style = diario.createCellStyle();
		    red_style.setFillForegroundColor(new XSSFColor(new Color(255, 0, 0)));
		    red_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		    for (int r = 12; r < 22; r++) {
		    	rh_s.getCell(r).setCellStyle(red_style);
		    }
		}
		else if (formatter.formatCellValue(s.getRow(row).getCell(13)).equals("ZI") 
				&& formatter.formatCellValue(s.getRow(row).getCell(16)).equals("Polonia")) {
			    XSSFRow rh_s = sheet.getRow(rowNum-1);
			    XSSFCellStyle red_style = diario.createCellStyle();
			    red_style.setFillForegroundColor(new XSSFColor(new Color(255, 0, 0)));
			    red_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			    for (int r = 12; r < 22; r++) {
			    	rh_s.getCell(r).setCellStyle(red_style);
			    }
			}
				}
			}
		
		// Second pass over the deductible sheet. On rows with text in column 14, cells 13, 14 and
		// 15 (source columns 10, 11 and 12) are rewritten as numbers through getDouble, so
		// "1.234,56" becomes 1234.56.
		for (int formatNum = 4; formatNum < sheet.getLastRowNum(); formatNum++) {
			XSSFRow r = sheet.getRow(formatNum);
			if (!formatter.formatCellValue(r.getCell(14)).equals("")) {
				Double dobString= getDouble(formatter.formatCellValue(r.getCell(13)));
				XSSFCell cell = r.getCell(13);
				cell.setCellValue(dobString.doubleValue());
				
				dobString= getDouble(formatter.formatCellValue(r.getCell(14)));
				cell = r.getCell(14);
				cell.setCellValue(dobString.doubleValue());
				
				dobString= getDouble(formatter.formatCellValue(r.getCell(15)));
				cell = r.getCell(15);
				cell.setCellValue(dobString.doubleValue());
			}
		}
		
		// Applies the same conversion to the "390" sheet, where source columns 10, 11 and 12 sit
		// at 11, 12 and 13.
		for (int formatNum = 4; formatNum < sheet_nd.getLastRowNum(); formatNum++) {
			XSSFRow r = sheet_nd.getRow(formatNum);
			if (!formatter.formatCellValue(r.getCell(12)).equals("")) {
				Double dobString= getDouble(formatter.formatCellValue(r.getCell(11)));
				XSSFCell cell = r.getCell(11);
				cell.setCellValue(dobString.doubleValue());
				
				dobString= getDouble(formatter.formatCellValue(r.getCell(12)));
				cell = r.getCell(12);
				cell.setCellValue(dobString.doubleValue());
				
				dobString= getDouble(formatter.formatCellValue(r.getCell(13)));
				cell = r.getCell(13);
				cell.setCellValue(dobString.doubleValue());
			}
		}
		
		// The output workbook is handed on still open, and the source workbook is closed.
		files_complete.setRfiles(diario);
		workbook.close();
		
		
		// Both 349 lists are ordered by getNombre, so the records for one name sit together.
		Collections.sort(d1349, Comparator.comparing(regs->regs.getNombre()));
		LOGGER.info("Ordenamiento D1 349: Size"+d1349.size());
		Collections.sort(zx349, Comparator.comparing(regs->regs.getNombre()));
		LOGGER.info("Ordenamiento ZX 349: Size"+zx349.size());
				
		// totales holds the amount subtotals and totales_iva the VAT subtotals. Both keep the
		// source text under the same code keys.
		Totales t = new Totales();
		t.setTotales(totales);
		t.setTotales_iva(totales_iva);
		
		
		files_complete.setD1349(d1349);
		files_complete.setZx349(zx349);
		files_complete.setTotales(t);
		
		return files_complete;
	}
	
	

	/**
	 * Builds the model 347 report for one journal file and writes it to ../347/Modelos/<name
	 * without extension>_PROCESADO.xlsx. It leaves out excluded codes and documents already in the
	 * processed 111 workbook, sums amounts per name and quarter, and compares each quarter with
	 * the control workbook. It drops names whose total stays under 3005.06, and the Totales it
	 * returns has nothing set on it.
	 */
	public Totales generateFile347(String name) throws IOException {

		HashMap<String, String> registros_111 = new HashMap<>();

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
		// Nothing is read or written unless ../347/Input/ is a directory; the relative path is
		// resolved against the process's working directory.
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

			// Each path built from name is checked to stay inside its folder before use, so a name
			// such as "../x.xlsx" is rejected with an IOException. name must hold "_" before its
			// last "." or substring throws. For "LFR_A1.xlsx" the suffix is "_A1", giving "Mod.
			// 111_A1_PROCESADO.xlsx" and "Mod-347_A1.xlsx".
			checkInside(new File("../347/Input/"), new File("../347/Input/" + name));
			checkInside(new File("../111/Modelos/"), new File(
					"../111/Modelos/Mod. 111" + name.substring(name.indexOf("_"), name.lastIndexOf(".")) + "_PROCESADO" + ".xlsx"));
			checkInside(new File("../347/Control/"), new File(
					"../347/Control/" + "Mod-347" + name.substring(name.indexOf("_"), name.lastIndexOf(".")) + ".xlsx"));
			checkInside(new File("../347/Modelos/"),
					new File("../347/Modelos/", name.substring(0, name.lastIndexOf(".")) + "_PROCESADO" + ".xlsx"));

			// Cargar Archivo Excel a Leer
			XSSFWorkbook diario = new XSSFWorkbook();
			// The report sheet is named after the input file, including its extension.
			XSSFSheet sheet = diario.createSheet(name);
			// Each resultado assignment replaces the previous one, so only the last path opened
			// reaches the report. A failed open is logged and thrown to the caller. The input
			// streams are read whole by WorkbookFactory and closed after the opens.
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
				throw new IOException(e.getMessage(), e);
			} catch (InvalidFormatException e) {
				LOGGER.error(e.getMessage());
				throw new IOException(e.getMessage(), e);
			} catch (IOException e) {
				LOGGER.error(e.getMessage());
				throw e;
			} finally {
				if (file2 != null)
					file2.close();
				if (file3 != null)
					file3.close();
				if (file4 != null)
					file4.close();
			}

			// Extraer los documentos de la 111
			Sheet s_111 = workbook_111.getSheetAt(0);
			int rowcount_111 = s_111.getLastRowNum();
			DataFormatter formatter_111 = new DataFormatter();

			// Every non-empty document in column 3 of the processed 111 sheet, from row 4 on, is
			// remembered. Journal rows with the same document in column 17 are skipped later.
			for (int row = 4; row <= rowcount_111; row++) {
				if (s_111.getRow(row) != null && formatter_111.formatCellValue(s_111.getRow(row).getCell(3)) != "") {
					System.out.println("Documento en 111: " + formatter_111.formatCellValue(s_111.getRow(row).getCell(3)));
					registros_111.put(formatter_111.formatCellValue(s_111.getRow(row).getCell(3)), formatter_111.formatCellValue(s_111.getRow(row).getCell(3)));
				}
			}

			// Hoja 347 con nombres y sumas
			Sheet s_347 = workbook_347.getSheetAt(0);
			int rowcount_347 = s_347.getLastRowNum();

			// Control rows are read from row 9 when they have a name in column 9. Columns 31, 35,
			// 39 and 43 hold the four quarter amounts in cents, so "123456" becomes "1234,56". A
			// non-numeric cell there throws NumberFormatException to the caller.
			for (int row = 9; row <= rowcount_347; row++) {
				if (s_347.getRow(row) != null && formatter.formatCellValue(s_347.getRow(row).getCell(9)) != "") {
					System.out.println("Nombre en 347: " + formatter.formatCellValue(s_347.getRow(row).getCell(9)));
					HashMap<String, String> quarters = new HashMap<>();
					
					Double q1 = Double.parseDouble(formatter.formatCellValue(s_347.getRow(row).getCell(31)))/100;
					Double q2 = Double.parseDouble(formatter.formatCellValue(s_347.getRow(row).getCell(35)))/100;
					Double q3 = Double.parseDouble(formatter.formatCellValue(s_347.getRow(row).getCell(39)))/100;
					Double q4 = Double.parseDouble(formatter.formatCellValue(s_347.getRow(row).getCell(43)))/100;
					
					quarters.put("Q1", q1.toString().replace(".", ","));
					quarters.put("Q2", q2.toString().replace(".", ","));
					quarters.put("Q3", q3.toString().replace(".", ","));
					quarters.put("Q4", q4.toString().replace(".", ","));
					
					String nom = formatter.formatCellValue(s_347.getRow(row).getCell(9));
					// Names are matched by a key with accents removed (NFD form, then non-ASCII
					// characters dropped) and spaces, dots, commas and dashes deleted, so "Café
					// S.L." gives "CafeSL". The same key is built for journal names below.
					String cadenaNormalize = Normalizer.normalize(nom, Normalizer.Form.NFD);  
					String cadenaSinAcentos = cadenaNormalize.replaceAll("[^\\p{ASCII}]", "");
					
					System.out.println("Resultado Nombre: " + cadenaSinAcentos.replace(" ", "").replace(".", "").replace(",", "").replace("-", ""));
					
					nombres_sap.put(cadenaSinAcentos.replace(" ", "").replace(".", "").replace(",", "").replace("-", ""), quarters);
					
					System.out.println("Nif en 347: " + formatter.formatCellValue(s_347.getRow(row).getCell(7)));
					nif_sap.put(formatter.formatCellValue(s_347.getRow(row).getCell(7)), quarters);
					// The province from column 20 is stored under the same key and is written to
					// output column 2 of each detail row.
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

			// Report head: rows 0 and 1 copy the source titles, row 3 copies source cell C5, and
			// row 5 holds the column labels. Data starts at row 6.
			XSSFRow r = sheet.createRow(rowNum++);
			r.createCell(0).setCellValue(formatter.formatCellValue(s.getRow(0).getCell(0)));
			r = sheet.createRow(rowNum++);
			r.createCell(0).setCellValue(formatter.formatCellValue(s.getRow(1).getCell(0)));
			r = sheet.createRow(rowNum++);
			r = sheet.createRow(rowNum++);
			r.createCell(0).setCellValue(formatter.formatCellValue(s.getRow(4).getCell(2)));
			r = sheet.createRow(rowNum++);
			r = sheet.createRow(rowNum++);
			r.createCell(0).setCellValue("Operación");
			r.createCell(1).setCellValue("Clave");
			r.createCell(2).setCellValue("Provincia");
			r.createCell(3).setCellValue("CIF");
			r.createCell(4).setCellValue("Nombre");
			r.createCell(5).setCellValue("Fecha");
			r.createCell(6).setCellValue("Importe");
			r.createCell(7).setCellValue("Tipo");
			r.createCell(8).setCellValue("País");
			r.createCell(9).setCellValue("Documento");
			r.createCell(10).setCellValue("Clave operación");

			Double q = 0.0;
			String quarter = "";
			
			List<Registros> registros = new ArrayList<>();
			
			// Journal rows are read from row 7. Rows whose code is in the list for the file's kind
			// (LFE or LFR in the name) are left out, and so are rows whose document in column 17
			// is in the 111 set.
			for (int row = 7; row <= rowcount; row++) {
				if (s.getRow(row) != null) {
					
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
						System.out.println("Se encontró y omitió documento: " + formatter.formatCellValue(s.getRow(row).getCell(17)));
					}
					else {
						// Amounts from LFE files change sign: "-50,00" becomes "50,00" and "50,00"
						// becomes "-50,00".
						String importe = formatter.formatCellValue(s.getRow(row).getCell(12));
						
						if(name.contains("LFE")) {
							if(importe.contains("-"))
								importe = formatter.formatCellValue(s.getRow(row).getCell(12)).replace("-", "");
							else
								importe = "-" + importe;
						}
						
						// The month is characters 3 and 4 of the column 4 date, as in a
						// "dd.mm.yyyy" layout. Shorter or non-numeric text there throws.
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

			// Records are sorted by month, then by name. Collections.sort is stable, so each
			// name's records stay in month order, which the quarter grouping below depends on.
			Collections.sort(registros, Comparator.comparing(Registros::getMes));
			
			registros.stream()
				.forEach(regs -> System.out.println("Resultados Mes: " + regs.toString()));
			
			System.out.println("REGS MES: " + registros.size());

			Collections.sort(registros, Comparator.comparing(Registros::getNombre));
			
			registros.stream()
				.forEach(regs -> System.out.println("Resultados Nombre: " + regs.toString()));
			
			System.out.println("REGS NOMBRE: " + registros.size());
			
			// At least one record must remain after filtering, or get(0) throws. pivot is the name
			// being summed, q its sum in the current quarter, total_op its sum over quarters
			// already written, pos_client the first sheet row of its block, and operacion the
			// number given to kept names.
			String pivot = registros.get(0).getNombre();
			int salto = 0;
			Double total_op = 0.0;
			int pos_client = 8;
			
			for (int i = 0; i < registros.size(); i++) {
				
				if (registros.get(i).getNombre() != "") {
					// Calculo de sumas del primer trimestre
					if (registros.get(i).getFecha().substring(3, 5).equals("01") 
							|| registros.get(i).getFecha().substring(3, 5).equals("02")
							|| registros.get(i).getFecha().substring(3, 5).equals("03")) {
						
						// A change of quarter writes the pending quarter of pivot: its
						// FLOOR-rounded sum, then a row with the control workbook's value or "NO
						// SE ENCONTRÓ". salto is set so the name-change step does not write it
						// again. For the first record quarter is "", which yields two rows that
						// are removed at the end.
						if (quarter != "Q1") {
							// Setear suma del cliente anterior
							r = sheet.createRow(rowNum++);
							r.createCell(5).setCellValue(quarter);
							DecimalFormat df = new DecimalFormat("#.##");
							df.setRoundingMode(RoundingMode.FLOOR);
							r.createCell(6).setCellValue(df.format(q).replace(".", ","));
							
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
								r.createCell(6).setCellValue("NO SE ENCONTRÓ");
								r.getCell(6).setCellStyle(style_n);
								r.getCell(5).setCellStyle(style_n);
							}
							
							total_op += q;
							
							System.out.println("Total Q1: " + total_op + " el q sumado es: " + q);
							
							q = 0.0;
							salto = 1;
						}
						if (pivot.equals(registros.get(i).getNombre())) {
							// Amounts are in "1.234,56" form: dots are removed and the comma
							// becomes the decimal point, giving 1234.56.
							q += Double.parseDouble(registros.get(i).getImporte().replace(".", "").replace(",", "."));
							quarter = "Q1";
							pivot = registros.get(i).getNombre();
							
							salto = 0;
						} else {
							// On a new name, the last quarter is written now unless the quarter
							// change just did it, and then the previous name's TOTAL row follows.
							// Example: A has 2000 in Q1 and 1500 in Q2, then B starts in Q1. The
							// change to Q1 writes A's Q2, so this step only writes TOTAL 3500,
							// which is kept.
							if (salto == 0) {
								// Setear suma del cliente anterior
								r = sheet.createRow(rowNum++);
								r.createCell(5).setCellValue(quarter);
								DecimalFormat df = new DecimalFormat("#.##");
								df.setRoundingMode(RoundingMode.FLOOR);
								r.createCell(6).setCellValue(df.format(q).replace(".", ","));
								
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
									r.createCell(6).setCellValue("NO SE ENCONTRÓ");
									r.getCell(6).setCellStyle(style_n);
									r.getCell(5).setCellStyle(style_n);
								}

								total_op += q;
								
								System.out.println("Total Q1: " + total_op + " el q sumado es: " + q);
							} else {
								salto = 0;
							}
							
							// q restarts with the new name's first amount before TOTAL is written,
							// so the TOTAL row shows total_op alone.
							q = Double.parseDouble(registros.get(i).getImporte().replace(".", "").replace(",", "."));
							quarter = "Q1";
							pivot = registros.get(i).getNombre();

							r = sheet.createRow(rowNum++);
							r.createCell(5).setCellValue("TOTAL");
							DecimalFormat df = new DecimalFormat("#.##");
							df.setRoundingMode(RoundingMode.FLOOR);
							r.createCell(6).setCellValue(df.format(total_op).replace(".", ","));
							r.getCell(6).setCellStyle(style);
							r.getCell(5).setCellStyle(style);
							
							// A name whose total is under 3005.06 loses all its rows, from
							// pos_client through this TOTAL row, and rowNum goes back so the next
							// name reuses the space. Otherwise the next block starts here and the
							// operation number rises.
							if(total_op < 3005.06) {
								System.out.println("SE ELIMINARÍA: " + pos_client + " hasta " + rowNum);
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
					
					else if (registros.get(i).getFecha().substring(3, 5).equals("04") 
							|| registros.get(i).getFecha().substring(3, 5).equals("05")
							|| registros.get(i).getFecha().substring(3, 5).equals("06")) {
						
						// Months 04 to 06 follow the same steps with the label Q2. A month outside
						// 01 to 12 matches no quarter branch, so its amount is never summed,
						// though its detail row is still written.
						if (quarter != "Q2") {
							// Setear suma del cliente anterior
							r = sheet.createRow(rowNum++);
							r.createCell(5).setCellValue(quarter);
							DecimalFormat df = new DecimalFormat("#.##");
							df.setRoundingMode(RoundingMode.FLOOR);
							r.createCell(6).setCellValue(df.format(q).replace(".", ","));
							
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
								r.createCell(6).setCellValue("NO SE ENCONTRÓ");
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
								r.createCell(6).setCellValue(df.format(q).replace(".", ","));
								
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
									r.createCell(6).setCellValue("NO SE ENCONTRÓ");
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
							r.createCell(6).setCellValue(df.format(total_op).replace(".", ","));
							r.getCell(6).setCellStyle(style);
							r.getCell(5).setCellStyle(style);
							
							if(total_op < 3005.06) {
								System.out.println("SE ELIMINARÍA: " + pos_client + " hasta " + rowNum);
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
						
						// When quarters change inside one name, for example from Q1 to Q3, each
						// quarter is written once as the next one starts. Quarters without records
						// get no rows.
						if (quarter != "Q3") {
							// Setear suma del cliente anterior
							r = sheet.createRow(rowNum++);
							r.createCell(5).setCellValue(quarter);
							DecimalFormat df = new DecimalFormat("#.##");
							df.setRoundingMode(RoundingMode.FLOOR);
							r.createCell(6).setCellValue(df.format(q).replace(".", ","));
							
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
								r.createCell(6).setCellValue("NO SE ENCONTRÓ");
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
								r.createCell(6).setCellValue(df.format(q).replace(".", ","));
								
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
									r.createCell(6).setCellValue("NO SE ENCONTRÓ");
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
							r.createCell(6).setCellValue(df.format(total_op).replace(".", ","));
							r.getCell(6).setCellStyle(style);
							r.getCell(5).setCellStyle(style);
							
							if(total_op < 3005.06) {
								System.out.println("SE ELIMINARÍA: " + pos_client + " hasta " + rowNum);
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
						
						// The FLOOR rounding mode cuts rather than rounds, so a positive 10.999 is
						// shown as "10,99" once the dot becomes a comma.
						if (quarter != "Q4") {
							// Setear suma del cliente anterior
							r = sheet.createRow(rowNum++);
							r.createCell(5).setCellValue(quarter);
							DecimalFormat df = new DecimalFormat("#.##");
							df.setRoundingMode(RoundingMode.FLOOR);
							r.createCell(6).setCellValue(df.format(q).replace(".", ","));
							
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
								r.createCell(6).setCellValue("NO SE ENCONTRÓ");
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
								r.createCell(6).setCellValue(df.format(q).replace(".", ","));
								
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
									r.createCell(6).setCellValue("NO SE ENCONTRÓ");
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
							r.createCell(6).setCellValue(df.format(total_op).replace(".", ","));
							r.getCell(6).setCellStyle(style);
							r.getCell(5).setCellStyle(style);
							
							if(total_op < 3005.06) {
								System.out.println("SE ELIMINARÍA: " + pos_client + " hasta " + rowNum);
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

					// Every kept record gets a detail row after any sum rows. It holds the
					// operation number; the key "E" for type SV, else "A" for LFR files and "B"
					// for LFE files; and the province found by the same name key.
					r = sheet.createRow(rowNum++);
					r.createCell(0).setCellValue(operacion);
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
					if(provincia_sap.get(nombre_clean) != null) {
						r.createCell(2).setCellValue(provincia_sap.get(nombre_clean));
						r.getCell(2).setCellStyle(style_r);
					}
					else {
						r.createCell(2).setCellValue("NO SE ENCONTRÓ");
						r.getCell(2).setCellStyle(style_n);
					}
					r.createCell(3).setCellValue(registros.get(i).getNif());
					r.createCell(4).setCellValue(registros.get(i).getNombre());
					r.createCell(5).setCellValue(registros.get(i).getFecha());
					r.createCell(6).setCellValue(registros.get(i).getImporte());
					r.createCell(7).setCellValue(registros.get(i).getTipo());
					r.createCell(8).setCellValue(registros.get(i).getPais());
					r.createCell(9).setCellValue(registros.get(i).getDocumento());
					// Types ZI and RH are marked "ISP" in the last column.
					if (registros.get(i).getTipo().equals("ZI") || registros.get(i).getTipo().equals("RH")) {
						r.createCell(10).setCellValue("ISP");
					}
				}
				
			}

			// Ultimo Cliente
			r = sheet.createRow(rowNum++);
			// After the loop, the pending quarter of the last name is still unwritten, so its sum
			// row and control row are added here in the same form.
			r.createCell(5).setCellValue(quarter);
			DecimalFormat df = new DecimalFormat("#.##");
			df.setRoundingMode(RoundingMode.FLOOR);
			r.createCell(6).setCellValue(df.format(q).replace(".", ","));
			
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
				r.createCell(6).setCellValue("NO SE ENCONTRÓ");
				r.getCell(6).setCellStyle(style_n);
				r.getCell(5).setCellStyle(style_n);
			}
			
			r = sheet.createRow(rowNum++);
			r.createCell(5).setCellValue("TOTAL");
			df = new DecimalFormat("#.##");
			df.setRoundingMode(RoundingMode.FLOOR);
			r.createCell(6).setCellValue(df.format(q).replace(".", ","));
			// The last name's final quarter was never folded into total_op, so q is added here for
			// the TOTAL cell and the 3005.06 check.
			Double total_op_temp = total_op + q;
			r.createCell(6).setCellValue(df.format(total_op_temp).replace(".", ","));
			r.getCell(6).setCellStyle(style);
			r.getCell(5).setCellStyle(style);
			
			System.out.println("Validación total final: " + total_op);
			
			// The last name's rows are removed, as in the loop, when its total is under 3005.06.
			// rowNum is not rewound here because no more data rows follow.
			if(total_op_temp < 3005.06) {
				System.out.println("SE ELIMINARÍA: " + pos_client + " hasta " + rowNum);
				for (int rm = pos_client; rm < rowNum; rm++) {
					System.out.println("Obteniendo row: " + rm + " de " + sheet.getLastRowNum());
					if(sheet.getRow(rm) == null)
						System.out.println("Nulo");
					else
						System.out.println("NoNULL");
					
					sheet.removeRow(sheet.getRow(rm));
				}
			}
			
			// Rows 6 and 7 are the two rows written for the first record while quarter was still
			// empty. Removing them leaves only the sums of actual quarters.
			sheet.removeRow(sheet.getRow(6));
			sheet.removeRow(sheet.getRow(7));
			// r is the last TOTAL row, whose cells end at column 6, so columns 1 to 6 are sized to
			// their content.
			for (int i = 1; i < r.getLastCellNum(); i++) {
				sheet.autoSizeColumn(i);
			}

			ClassLoader classLoader = getClass().getClassLoader();
			// This is the same output path that checkInside approved above. FileOutputStream
			// replaces any existing file at that path.
			File file = new File("../347/Modelos/", name.substring(0, name.lastIndexOf(".")) + "_PROCESADO" + ".xlsx");
			
			resultado += "<td style=\"text-align: center;background-color:#6B85E9\">" + file.getAbsolutePath() + "</td></tr>";
			resultados += resultado;

			FileOutputStream fileOut = null;
			// If the output file cannot be opened or written, the error is printed and thrown to
			// the caller.
			try {
				fileOut = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw e;
			}

			try {
				diario.write(fileOut);
			} catch (IOException e) {
				e.printStackTrace();
				// On a write error the stream is closed before the exception is passed on.
				fileOut.close();
				throw e;
			}

			// Cierres de archivos
			try {
				fileOut.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}

			try {
				diario.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			file2.close();
			
			// The three source workbooks were read when opened and are released only here, after
			// the report is written.
			workbook.close();
			workbook_111.close();
			workbook_347.close();

		}
		Totales t = new Totales();
		return t;
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. Path.startsWith
	 * matches whole name elements, so "../347/InputX/a" does not count as inside "../347/Input".
	 * Throws IOException when target falls outside base.
	 */
	private static void checkInside(File base, File target) throws IOException {
		if (!target.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath())) {
			throw new IOException("Ruta fuera de la carpeta base: " + target.getPath());
		}
	}
	

	/**
	 * Maps each catalogue country name (getPais) to its code (getSiglas) for generateFile303. A
	 * name listed twice keeps the code of its later entry.
	 */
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
			paises.put(country_cat.get(row).getPais(), country_cat.get(row).getSiglas());
		}

		return paises;
	}

	/**
	 * Sums columns 5 and 6 of each row from row 7 on, keyed by column 2; rows with an empty column
	 * 2 are passed over. A key seen twice keeps its last sum. If the file can't be opened, the
	 * error is logged and an empty map is returned.
	 */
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

			for (int row = 7; row <= rowCount; row++) {
				if (sheet.getRow(row) != null
						&& !formatter.formatCellValue(sheet.getRow(row).getCell(2)).equals("")) {
					Double val_t = 0.0;
					Double val_t2 = 0.0;
					rp_sum = formatter.formatCellValue(sheet.getRow(row).getCell(5));
					val_t = getDouble(rp_sum);
					rp_sum = formatter.formatCellValue(sheet.getRow(row).getCell(6));
					val_t2 = getDouble(rp_sum);
					val_t += val_t2;

					// The sum is rounded to two decimals and its dot made a comma: "1.000,5" plus
					// "200" gives 1200.5, stored as "1200,5".
					rp_sum = new DecimalFormat("#.##").format(val_t);
					rp_sum = rp_sum.replace(".", ",");
					totales.put(formatter.formatCellValue(sheet.getRow(row).getCell(2)), rp_sum);
				}

			}

			workbook.close();

			return totales;

		} catch (EncryptedDocumentException e) {
			LOGGER.error(e.getMessage());
		} catch (InvalidFormatException e) {
			LOGGER.error(e.getMessage());
		} catch (IOException e) {
			LOGGER.error(e.getMessage());
		}

		return totales;

	}

	/**
	 * Reads the same columns as getImpuestos and builds the same map: the column 2 key with the
	 * sum of columns 5 and 6 as text using a decimal comma.
	 */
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

			for (int row = 7; row <= rowCount; row++) {
				if (sheet.getRow(row) != null
						&& !formatter.formatCellValue(sheet.getRow(row).getCell(2)).equals("")) {
					Double val_t = 0.0;
					Double val_t2 = 0.0;
					// A NumberFormatException from getDouble is not among the caught exception
					// types, so it reaches the caller instead of giving an empty map.
					rp_sum = formatter.formatCellValue(sheet.getRow(row).getCell(5));
					val_t = getDouble(rp_sum);
					rp_sum = formatter.formatCellValue(sheet.getRow(row).getCell(6));
					val_t2 = getDouble(rp_sum);
					val_t += val_t2;

					rp_sum = new DecimalFormat("#.##").format(val_t);
					rp_sum = rp_sum.replace(".", ",");
					totales.put(formatter.formatCellValue(sheet.getRow(row).getCell(2)), rp_sum);
				}
			}

			workbook.close();

			return totales;

		} catch (EncryptedDocumentException e) {
			LOGGER.error(e.getMessage());
		} catch (InvalidFormatException e) {
			LOGGER.error(e.getMessage());
		} catch (IOException e) {
			LOGGER.error(e.getMessage());
		}

		return totales;

	}

	/**
	 * Reads the sheet for month mes and, for rows in a block whose company ID contains
	 * nif_empresa, stores concept values under catalogue keys. If the file can't be opened, the
	 * error is logged and a Totales with nothing set is returned.
	 */
	public Totales getPersonal(byte[] file_bytes, String nif_empresa, int mes) {

		HashMap<String, String> total = new HashMap<String, String>();
		Totales totales = new Totales();
		DataFormatter formatter = new DataFormatter();

		String nif = "";
		String concepto = "";
		
		try {
			Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(file_bytes));
			// mes is one-based, so 1 selects the first sheet. A value past the number of sheets
			// makes getSheetAt throw IllegalArgumentException, which is not caught.
			Sheet sheet = workbook.getSheetAt(mes - 1);
			String cell = new String();
			int rowCount = sheet.getLastRowNum();

			// Rows run from 5 to rowCount - 1. The last row is reached only through the early stop
			// below.
			for (int row = 5; row < rowCount; row++) {
								
				// A row whose column 1 contains "rimestre" ends the scan. row jumps to rowCount,
				// so the two checks below read the sheet's last row in this same pass, and the
				// loop then stops.
				if (sheet.getRow(row) != null && formatter.formatCellValue(sheet.getRow(row).getCell(1)).contains("rimestre")) {
					row = rowCount; 
				}

				// A non-empty column 1 starts a new company block, and nif keeps that ID for the
				// following rows until the next one.
				if (sheet.getRow(row) != null && !formatter.formatCellValue(sheet.getRow(row).getCell(1)).equals("")) {
					nif = formatter.formatCellValue(sheet.getRow(row).getCell(1));				
				}

				// Concept rows have text in column 5 and belong to a block whose ID contains
				// nif_empresa. contains lets a longer ID text still match.
				if (sheet.getRow(row) != null
						&& !formatter.formatCellValue(sheet.getRow(row).getCell(5)).equals("")
						&& nif.contains(nif_empresa)) {
					concepto = formatter.formatCellValue(sheet.getRow(row).getCell(5));
					List<ConceptosCatalog> num_concepto_list = conceptosCatalog.findByconcepto(concepto);
					String modelo = "111";
					String orden = "";
					// Concepts containing "216" go under model "216", with order "2" when they
					// also contain "especie" and "1" otherwise; all others go under "111" with no
					// order. A getCasilla value "01" for a "216 especie" concept is stored as
					// "012162".
					if (concepto.contains("216")) {
						modelo = "216";
						if (concepto.contains("especie")) {
							orden = "2";
						} else {
							orden = "1";
						}
					}
					
					for (int i = 0; i < num_concepto_list.size(); i++) {

						// The value is the cell text at the catalogue's column. A key produced
						// again by a later row replaces the earlier value.
						total.put(num_concepto_list.get(i).getCasilla() + modelo + orden , formatter.formatCellValue(sheet.getRow(row).getCell(num_concepto_list.get(i).getCelda())));
					}

				}

			}

			totales.setTotales(total);
			workbook.close();

			return totales;

		} catch (EncryptedDocumentException e) {
			LOGGER.error(e.getMessage());
		} catch (InvalidFormatException e) {
			LOGGER.error(e.getMessage());
		} catch (IOException e) {
			LOGGER.error(e.getMessage());
		}

		return totales;
	}

	/**
	 * Re-reads an .xlsx sheet laid out like the deductible sheet of generateFile303, opened
	 * through OPCPackage, and rebuilds its 349 lists. The code is in column 16, the check status
	 * in 10 and the country code in 18. D1 and C4 rows go to d1349, and both lists are sorted by
	 * getNombre.
	 */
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
					reg_349.setLf(name);
					d1349.add(reg_349);

				} else {
					// ZX rows are all collected here. Unlike generateFile303, there is no country
					// filter on them.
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

		Collections.sort(d1349, Comparator.comparing(regs -> regs.getNombre()));
		LOGGER.info("Ordenamiento D1 349: Size" + d1349.size());
		Collections.sort(zx349, Comparator.comparing(regs -> regs.getNombre()));
		LOGGER.info("Ordenamiento ZX 349: Size" + zx349.size());

		rfiles.setD1349(d1349);
		rfiles.setZx349(zx349);
		// Only the source workbook exists here, and it is closed before the lists are returned.
		wb.close();

		return rfiles;

	}

	/**
	 * Rebuilds the subtotal maps from a processed deductible sheet. Subtotal rows are those with
	 * empty columns 3 and 11, and their columns 13 and 14 give the amount and VAT text under the
	 * column 16 code.
	 */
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

		// D1 and C4 totals get suffix "1" when the file name contains "LFR" and "2" otherwise, as
		// generateFile303 stores them, so both kinds of file keep separate keys. Other codes are
		// stored under their bare code.
		if (name.contains("LFR")) {
			d1 = "1";
		} else {
			d1 = "2";
		}

		// A later row with the same key replaces the earlier one. Empty spacer rows also pass this
		// test and store "" under the key "".
		for (int row = 0; row <= rowcount; row++) {
			if (s.getRow(row) != null
					&& formatter.formatCellValue(s.getRow(row).getCell(3)).equals("")
					&& formatter.formatCellValue(s.getRow(row).getCell(11)).equals("")) {

				if (formatter.formatCellValue(s.getRow(row).getCell(16)).equals("D1") || formatter.formatCellValue(s.getRow(row).getCell(16)).equals("C4")) {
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
		wb.close();

		return t;
	}

	/**
	 * Parses an amount written in either separator style and returns 0.0 for null, empty or blank
	 * text. "12,5" has only a comma, which becomes the point, giving 12.5. "1,234.56" has the
	 * comma first, so commas are removed, giving 1234.56. "1.234,56" has the dot first, so dots
	 * are removed and the comma becomes the point, giving 1234.56. "1.234" keeps its dot and gives
	 * 1.234.
	 */
	public Double getDouble(String num) {
		Double d = 0.0;

		try {
			// For null, replace throws before the null test is reached, and the catch below turns
			// that into 0.0 with a log line. Only NullPointerException is caught, so text such as
			// "abc" throws NumberFormatException to the caller.
			if (!num.replace(" ", "").equals("") && !num.equals("") && !(num==null)) {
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
			// Only the first character of a quarter value is read, so "2T" selects column 3. A
			// plain month such as "05" selects column 6.
			m = Integer.parseInt(mes.substring(0, 1)) + 1;
		} else {
			m = Integer.parseInt(mes) + 1;
		}


		for (int sheet = 0; sheet < total_sheets_control; sheet++) {
			
			// Sheet names are matched with contains. When several sheets match, the record is
			// rebuilt for each and the last one is returned; with no match the result is "".
			if (control.getSheetName(sheet).contains(empresa)) {
				empresa_sheet = control.getSheetAt(sheet);
				total_rows_empresa = empresa_sheet.getLastRowNum();				
				LOGGER.info("Rows a procesar:" + total_rows_empresa);
				// Row 17 of the month column is evaluated as a formula rather than formatted, and
				// its number fills two 17-character amount fields with a zero-filled field between
				// them.
				Cell cell = empresa_sheet.getRow(17).getCell(m);
				CellValue cellValue = evaluator.evaluate(cell);

				// Column 1 of rows 47 to 55 gives the text fields, right-padded with spaces and
				// cut to width. Rows 8 to 16 of the month column give the numeric fields,
				// left-padded with zeros. padLeft(252, "", "0") writes a block of 252 zeros, and
				// "%78s" of "" writes 78 spaces.
				cadena = "<T1110" + periodo + mes + "0000>" + "<AUX>" + String.format("%78s", "")
						+ padRight(9, formatter.formatCellValue(empresa_sheet.getRow(47).getCell(1)), " ")
						+ String.format("%213s", "") + "</AUX>" + "<T11101000> "
						+ padRight(1, formatter.formatCellValue(empresa_sheet.getRow(48).getCell(1)), " ")
						+ padRight(9, formatter.formatCellValue(empresa_sheet.getRow(49).getCell(1)), " ")
						+ padRight(60, formatter.formatCellValue(empresa_sheet.getRow(50).getCell(1)), " ")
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
						+ padLeft(17, String.format("%.2f", cellValue.getNumberValue()), "0")
						+ padLeft(17, "", "0")
						+ padLeft(17, String.format("%.2f", cellValue.getNumberValue()), "0")
						+ padRight(1, formatter.formatCellValue(empresa_sheet.getRow(52).getCell(1)), " ")
						+ padRight(13, formatter.formatCellValue(empresa_sheet.getRow(53).getCell(1)), " ")
						+ padRight(1, formatter.formatCellValue(empresa_sheet.getRow(54).getCell(1)), " ")
						+ padRight(34, formatter.formatCellValue(empresa_sheet.getRow(55).getCell(1)), " ")
						+ padRight(402, "", " ") + "</T11101000>" + "</T1110" + periodo + mes + "0000>";


			}
		}

		return cadena;
	}
	
	/**
	 * Builds the model 115 record from the company sheet in the same way as generateTxt111, but
	 * with different rows: 25 to 33 for the text fields and 9 to 13 for the amounts.
	 */
	public String generateTxt115 (Workbook control, String empresa, String mes, String periodo){
		HashMap<String, Object> validarLista= new HashMap<String, Object>();
		DataFormatter formatter = new DataFormatter();
		FormulaEvaluator evaluator = control.getCreationHelper().createFormulaEvaluator();
		
		int total_sheets_control=control.getNumberOfSheets();
		String cadena="";
		int m = 0;
		// mes "3T" selects column 4, and mes "09" selects column 10.
		if (mes.contains("T")) {
			m = Integer.parseInt(mes.substring(0, 1))+1;
		}else{
			m = Integer.parseInt(mes)+1;
		}
		
		for (int sheet = 0; sheet <total_sheets_control; sheet++) {
			//Solo se lee aquella hoja cuyo nombre coincida con el nombre de la empresa seleccionada
			if(control.getSheetName(sheet).contains(empresa)) {
				
				//Obtenemos una pestaña (hoja de calculo) de la empresa
				Sheet empresa_sheet = control.getSheetAt(sheet);
				
				int total_rows_empresa=empresa_sheet.getLastRowNum();
				LOGGER.info("Rows a procesar:"+total_rows_empresa);



				// Formula cells are evaluated here rather than formatted. The number then goes
				// through String.format("%.2f") and padLeft, so 1234.5 is written as "123450".
				Cell cell = empresa_sheet.getRow(13).getCell(m);
				CellValue cellValue = evaluator.evaluate(cell);

				// Amount fields after the period are zero-filled on the left, and text fields are
				// space-filled on the right and cut to width. Rows 31 to 33 are read in the month
				// column here, not in column 1.
				cadena= "<T1150"+ periodo+mes+"0000>"+
						"<AUX>"+
						String.format("%78s", "")+
						padRight(9,formatter.formatCellValue(empresa_sheet.getRow(25).getCell(1)), " ")+
						String.format("%213s", "")+
						"</AUX>"+
						"<T11501000>"+ // #11

						padRight(1,formatter.formatCellValue(empresa_sheet.getRow(26).getCell(1)), " ")+ // #1
						padRight(1,formatter.formatCellValue(empresa_sheet.getRow(27).getCell(1)), " ")+ // #1
						padRight(9,formatter.formatCellValue(empresa_sheet.getRow(28).getCell(1)), " ")+ // #9
						padRight(60,formatter.formatCellValue(empresa_sheet.getRow(29).getCell(1)), " ")+ // #60
						padRight(20,formatter.formatCellValue(empresa_sheet.getRow(30).getCell(1)), " ")+ //	#20

						periodo+mes+ // #6
						padLeft(15,formatter.formatCellValue(empresa_sheet.getRow(9).getCell(m)),"0")+ // #15
						padLeft(17,formatter.formatCellValue(empresa_sheet.getRow(10).getCell(m)),"0")+ // #17
						padLeft(17,formatter.formatCellValue(empresa_sheet.getRow(11).getCell(m)),"0")+ //  #17
						padLeft(17,formatter.formatCellValue(empresa_sheet.getRow(12).getCell(m)),"0")+ //	#17
						padLeft(17,String.format("%.2f", cellValue.getNumberValue()),"0")+ //		#17
						padRight(1,formatter.formatCellValue(empresa_sheet.getRow(31).getCell(m)), " ")+ // #1
						padRight(13,formatter.formatCellValue(empresa_sheet.getRow(32).getCell(m)), " ")+ // #13
						padRight(34,formatter.formatCellValue(empresa_sheet.getRow(33).getCell(m)), " ")+ //	#34
						padRight(249,"", " ")+ // #249
						"</T11501000>"+
						"</T1150"+periodo+mes+"0000>";

			}
		}
		return cadena;
	}

	/**
	 * Builds the model 123 record the same way. Text fields come from column 1 of rows 44 to 49,
	 * amounts from rows 9 to 15 of the month column, and the last amount from the row 16 formula,
	 * evaluated inline.
	 */
	public String generateTxt123 (Workbook control, String empresa, String mes, String periodo){
		HashMap<String, Object> validarLista= new HashMap<String, Object>();
		DataFormatter formatter = new DataFormatter();
		FormulaEvaluator evaluator = control.getCreationHelper().createFormulaEvaluator();

		int total_sheets_control=control.getNumberOfSheets();
		String cadena="";
		int m = 0;
		if (mes.contains("T")) {
			m = Integer.parseInt(mes.substring(0, 1))+1;
		}else{
			m = Integer.parseInt(mes)+1;
		}

		for (int sheet = 0; sheet <total_sheets_control; sheet++) {
			//Solo se lee aquella hoja cuyo nombre coincida con el nombre de la empresa seleccionada
			if(control.getSheetName(sheet).contains(empresa)) {

				//Obtenemos una pestaña (hoja de calculo) de la empresa
				Sheet empresa_sheet = control.getSheetAt(sheet);

				int total_rows_empresa=empresa_sheet.getLastRowNum();
				LOGGER.info("Rows a procesar:"+total_rows_empresa);

				Cell cell = empresa_sheet.getRow(17).getCell(m);
				CellValue cellValue = evaluator.evaluate(cell);



				// Rows 50 to 52 are read in the month column for the last three text fields. The
				// record ends with 198 spaces before its closing tags.
				cadena= "<T1230"+ periodo+mes+"0000>"+
						"<AUX>"+
						String.format("%78s", "")+
						padRight(9,formatter.formatCellValue(empresa_sheet.getRow(44).getCell(1)), " ")+
						String.format("%213s", "")+
						"</AUX>"+
						"<T12301000>"+ // #11

						padRight(1,formatter.formatCellValue(empresa_sheet.getRow(45).getCell(1)), " ")+ // #1
						padRight(1,formatter.formatCellValue(empresa_sheet.getRow(46).getCell(1)), " ")+ // #1
						padRight(9,formatter.formatCellValue(empresa_sheet.getRow(47).getCell(1)), " ")+ // #9
						padRight(60,formatter.formatCellValue(empresa_sheet.getRow(48).getCell(1)), " ")+ // #60
						padRight(20,formatter.formatCellValue(empresa_sheet.getRow(49).getCell(1)), " ")+ //	#20

						periodo+mes+ // #6
						padLeft(15,formatter.formatCellValue(empresa_sheet.getRow(9).getCell(m)),"0")+ // #15
						padLeft(17,formatter.formatCellValue(empresa_sheet.getRow(10).getCell(m)),"0")+ // #17
						padLeft(17,formatter.formatCellValue(empresa_sheet.getRow(11).getCell(m)),"0")+ //  #17
						padLeft(17,formatter.formatCellValue(empresa_sheet.getRow(12).getCell(m)),"0")+ //	#17
						padLeft(17,formatter.formatCellValue(empresa_sheet.getRow(13).getCell(m)),"0")+ //		#17
						padLeft(17,formatter.formatCellValue(empresa_sheet.getRow(14).getCell(m)),"0")+ //		#17
						padLeft(17,formatter.formatCellValue(empresa_sheet.getRow(15).getCell(m)),"0")+ //		#17
						padLeft(17,String.format("%.2f", evaluator.evaluate(empresa_sheet.getRow(16).getCell(m)).getNumberValue()),"0")+ //		#17

						padRight(1,formatter.formatCellValue(empresa_sheet.getRow(50).getCell(m)), " ")+ // #1
						padRight(13,formatter.formatCellValue(empresa_sheet.getRow(51).getCell(m)), " ")+ // #13
						padRight(34,formatter.formatCellValue(empresa_sheet.getRow(52).getCell(m)), " ")+ //	#34
						padRight(198,"", " ")+ // #198
						"</T12301000>"+
						"</T1230"+periodo+mes+"0000>";

			}
		}
		return cadena;
	}

	/**
	 * Builds the 349 text. It writes one header record from the complementary workbook's company
	 * sheet and the first sheet of lf349, then one "2349" record for each "TOTAL OP 349" row and
	 * each non-zero "TOTAL RECT" row, and every line ends in "\n".
	 */
	public String generateTxt349 (Workbook lf349, String empresa, String mes, String periodo, Workbook complementaria){
		HashMap<String, Object> validarLista = new HashMap<String, Object>();
		DataFormatter formatter = new DataFormatter();
		FormulaEvaluator evaluator = lf349.getCreationHelper().createFormulaEvaluator();

		int total_sheets_control=lf349.getNumberOfSheets();
		int total_sheets_complementaria=complementaria.getNumberOfSheets();
		String cadena="";
		int m = 0;
		if (mes.contains("T")) {
			m = Integer.parseInt(mes.substring(0, 1))+1;
		}else{
			m = Integer.parseInt(mes)+1;
		}

		//Obtenemos una pestaña (hoja de calculo) de la empresa
		int sheet_comp=0;
		// Picks the last complementary sheet whose name contains empresa. With no match, sheet 0
		// is used.
		for (int sheet = 0; sheet < total_sheets_complementaria ; sheet++) {
			//Solo se lee aquella hoja cuyo nombre coincida con el nombre de la empresa seleccionada
			if(complementaria.getSheetName(sheet).contains(empresa)) {
				sheet_comp=sheet;

			}
		}
		Sheet compl_sheet = complementaria.getSheetAt(sheet_comp);
		Sheet empresa_sheet = lf349.getSheetAt(0);


		int rowcount = empresa_sheet.getLastRowNum();

		// The first "TOTAL OPERACIONES" row gives the totals, a later one the rectifications.
		// Amounts are read with two decimals, so padLeft writes whole euros in cents too.
		String t_op="";
		String t="";
		String r_op="";
		String r="";
		int top=0;
		// The rectification check comes before the one that sets top, so the first "TOTAL
		// OPERACIONES" row fills only t_op and t. Each later such row overwrites r_op and r, so
		// the last one wins. Column 13 must be numeric for getNumericCellValue.
		for (int row = 0; row <= rowcount; row++) {

			if (empresa_sheet.getRow(row) != null) {
				if(formatter.formatCellValue(empresa_sheet.getRow(row).getCell(1)).contains("TOTAL OPERACIONES") && top==1){
					r_op=formatter.formatCellValue(empresa_sheet.getRow(row).getCell(2));
					r=String.format("%.2f", empresa_sheet.getRow(row).getCell(13).getNumericCellValue());
				}
				if(formatter.formatCellValue(empresa_sheet.getRow(row).getCell(1)).contains("TOTAL OPERACIONES") && top==0){
					t_op=formatter.formatCellValue(empresa_sheet.getRow(row).getCell(2));
					t=String.format("%.2f", empresa_sheet.getRow(row).getCell(13).getNumericCellValue());
					top=1;
				}


			}
		}

		int total_rows_empresa=empresa_sheet.getLastRowNum();
		LOGGER.info("Rows a procesar:"+total_rows_empresa);

		// Header fields come from column 1 of rows 2 to 11 of the complementary sheet. t, held as
		// "1234.50", is padded to 15 digits with the separator removed, so 1234.5 is written as
		// "000000000123450".
		cadena= "1349"+periodo+
				padLeft(9,formatter.formatCellValue(compl_sheet.getRow(2).getCell(1)),"0")+
				padRight(40,formatter.formatCellValue(compl_sheet.getRow(3).getCell(1)), " ")+
				" "+
				padRight(9,formatter.formatCellValue(compl_sheet.getRow(4).getCell(1)), " ")+
				padRight(40,formatter.formatCellValue(compl_sheet.getRow(5).getCell(1)), " ")+
				padRight(13,formatter.formatCellValue(compl_sheet.getRow(6).getCell(1)), " ")+
				padRight(1,formatter.formatCellValue(compl_sheet.getRow(7).getCell(1)), " ")+
				padRight(1,formatter.formatCellValue(compl_sheet.getRow(8).getCell(1)), " ")+
				padLeft(13,formatter.formatCellValue(compl_sheet.getRow(9).getCell(1)),"0")+

				mes+

				padLeft(9,t_op,"0")+
				padLeft(15,t,"0")+
				padLeft(9,r_op,"0")+
				padLeft(15,r,"0")+
				padRight(1,formatter.formatCellValue(compl_sheet.getRow(10).getCell(1)), " ")+
				String.format("%204s", "")+
				padRight(9,formatter.formatCellValue(compl_sheet.getRow(11).getCell(1)), " ")+
				String.format("%101s", "")+
				"\n";

		for (int row = 0; row <= rowcount; row++){
			if (empresa_sheet.getRow(row) != null) {

				// The operator data come from the row above the total row: the country code from
				// column 18, the number from column 7 without dashes, the name from 12 and the key
				// from 2. The amount is the total row's column 13.
				if(formatter.formatCellValue(empresa_sheet.getRow(row).getCell(12)).contains("TOTAL OP 349")){
					cadena+="2349"+
							periodo+
							padLeft(9,formatter.formatCellValue(compl_sheet.getRow(2).getCell(1)),"0")+
							String.format("%58s", "")+
							padRight(2,formatter.formatCellValue(empresa_sheet.getRow(row-1).getCell(18)), " ")+
							padRight(15,formatter.formatCellValue(empresa_sheet.getRow(row-1).getCell(7)).replace("-", ""), " ")+
							padRight(40,formatter.formatCellValue(empresa_sheet.getRow(row-1).getCell(12)), " ")+
							padRight(1,formatter.formatCellValue(empresa_sheet.getRow(row-1).getCell(2)), " ")+
							padLeft(13,String.format("%.2f", empresa_sheet.getRow(row).getCell(13).getNumericCellValue()),"0")+
							String.format("%32s", "")+
							padRight(2,formatter.formatCellValue(compl_sheet.getRow(14).getCell(1)), " ")+
							padRight(15,formatter.formatCellValue(compl_sheet.getRow(15).getCell(1)), " ")+
							padRight(40,formatter.formatCellValue(compl_sheet.getRow(16).getCell(1)), " ")+
							String.format("%265s", "")+

							"\n";
				}

				// Rectification records are written only when the total text is not "0". They
				// carry periodo and mes and the amount twice, and take their fixed fields from
				// rows 19 to 21 of the complementary sheet instead of rows 14 to 16.
				if(formatter.formatCellValue(empresa_sheet.getRow(row).getCell(12)).equals("TOTAL RECT") && !formatter.formatCellValue(empresa_sheet.getRow(row).getCell(13)).equals("0")){

					cadena+="2349"+
							periodo+
							padLeft(9,formatter.formatCellValue(compl_sheet.getRow(2).getCell(1)),"0")+
							String.format("%58s", "")+
							padRight(2,formatter.formatCellValue(empresa_sheet.getRow(row-1).getCell(18)), " ")+
							padRight(15,formatter.formatCellValue(empresa_sheet.getRow(row-1).getCell(7)).replace("-", ""), " ")+
							padRight(40,formatter.formatCellValue(empresa_sheet.getRow(row-1).getCell(12)), " ")+
							padRight(1,formatter.formatCellValue(empresa_sheet.getRow(row-1).getCell(2)), " ")+
							String.format("%13s", "")+
							periodo+
							mes+
							padLeft(13,String.format("%.2f", empresa_sheet.getRow(row).getCell(13).getNumericCellValue()),"0")+
							padLeft(13,String.format("%.2f", empresa_sheet.getRow(row).getCell(13).getNumericCellValue()),"0")+
							padRight(2,formatter.formatCellValue(compl_sheet.getRow(19).getCell(1)), " ")+
							padRight(15,formatter.formatCellValue(compl_sheet.getRow(20).getCell(1)), " ")+
							padRight(40,formatter.formatCellValue(compl_sheet.getRow(21).getCell(1)), " ")+
							String.format("%265s", "")+
							"\n";
				}
			}
		}
		return cadena;
	}

	/**
	 * Fills a value on the left with c up to width l, dropping dots and commas and writing a minus
	 * as "N". padLeft(8, "12.5", "0") becomes "12.50", then "1250", then "00001250"; "-3.00"
	 * becomes "N300". The extra zero is added only after a dot, so "12,5" gives "125". The value
	 * must not exceed l, or substring gets a negative end and throws.
	 */
	public String padLeft(int l, String cadena, String c){
		// Logs every call at info level with the value, the position two past its dot, and its
		// length.
		LOGGER.info("Cadena: "+ cadena +" :: indexOf:"+(cadena.indexOf(".")+3) +" :: length:"+cadena.length() );
		// Values with a single decimal digit get a trailing zero
		if(cadena.contains(".") && cadena.indexOf(".")+3>cadena.length()) {
			cadena += "0";
		}			
		// Separators are removed after the zero is added, so the field always holds cents when the
		// value has a dot followed by one or two digits.
		String cad = cadena.replace(".", "").replace(",","").replace("-","N");
		int lng = l-cad.length();
		String result= String.format("%"+l+"s", "").replace(" ", String.valueOf(c)).substring(0, lng)+cad;

		return result;
	}
	/**
	 * Dots and commas are removed before padding, and a value longer than l is cut to l.
	 */
	public String padRight(int l, String cadena, String c){
		String cad = cadena.replace(".", "").replace(",","");
		if (cad.length() > l) {
			cad = cad.substring(0, l);
		}
		// Fills on the right with c, so padRight(5, "A.B", " ") gives "AB   ". Unlike padLeft,
		// minus signs are kept as they are.
		int lng = l-cad.length();
		String result= cad+(String.format("%"+l+"s", "").replace(" ", String.valueOf(c)).substring(0, lng));

		return result;
	}
}
