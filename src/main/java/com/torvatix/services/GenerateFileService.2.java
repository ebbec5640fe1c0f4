package com.torvatix.services;
import com.torvatix.model.RFiles;
import com.torvatix.model.Totales;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;

@Service
public class GenerateFileService {

	// Builds the processed workbook for the model 115 (or the 111 withholding rates) from the
	// uploaded sheet, writing the detail rows, the per-rate subtotals and the validation lines.
	public RFiles generateFile115(byte[] file_bytes, String name, HashMap<String,String> validation ) throws IOException, EncryptedDocumentException, InvalidFormatException {

		// Holds the totales map filled below, with keys "01", "02" and "03", or "07111" in the
		// else branch.
		Totales t = new Totales();
		RFiles files_complete = new RFiles();
		ArrayList<XSSFWorkbook> wrk115 = new ArrayList<XSSFWorkbook>();
		ArrayList<XSSFWorkbook> wrk349 = new ArrayList<XSSFWorkbook>();
		ArrayList<XSSFWorkbook> r347 = new ArrayList<XSSFWorkbook>();
		ArrayList<XSSFWorkbook> r349 = new ArrayList<XSSFWorkbook>();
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
		// Output workbook. It stays open and is handed to the caller through RFiles.
		XSSFWorkbook diario = new XSSFWorkbook();
		XSSFSheet sheet = diario.createSheet("Mod. Procesado");
							
		String[] columns = {"Asiento","Fecha","Concepto","Documento","Comentario","Cuenta 3 Dig","Cuenta 4 Dig","Cuenta",
		"Nombre","Inicial","Debe","Haber","Final"};
			
		// Row 0 is created again at the first createRow below, and the row written there replaces
		// this one.
		XSSFRow row = sheet.createRow(0);
		
		for(int i=0 ;i < columns.length ; i++) {
			Cell cell_w = row.createCell(i);
			cell_w.setCellValue(columns[i]);
			
		}
		// Any format WorkbookFactory accepts is read from memory. Only the first sheet is used.
		workbook= WorkbookFactory.create(new ByteArrayInputStream(file_bytes));		
		
		// Get first sheet from the workbook
		Sheet s = workbook.getSheetAt(0);
		String cellvalue = new String();

		int rowcount= s.getLastRowNum();
		
		DataFormatter dataFormatter = new DataFormatter();
		
		
		ArrayList<Integer> al_address = new ArrayList<Integer>();
		
		//Styles
		CellStyle style = diario.createCellStyle(); //Create style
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
		
		// Output rows 0 to 3 are the title lines and the two heading rows. Data rows are appended
		// from rowNum onwards.
		int rowNum = 0;
		XSSFRow rh= sheet.createRow(rowNum++);
		
		// The input must have rows 0 and 1, whose first cells are copied as the two title lines.
		rh.createCell(0).setCellValue(formatter.formatCellValue(s.getRow(0).getCell(0)));
		rh.getCell(0).setCellStyle(style);
		
		
		rh= sheet.createRow(rowNum++);
		rh.createCell(0).setCellValue(formatter.formatCellValue(s.getRow(1).getCell(0)));
		rh.getCell(0).setCellStyle(style);
		
		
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
		
		String modelo = "115";
		String op = "";
		
		// These getRow calls rely on rows 0 to 3 having been created above. Moving this block
		// earlier returns null.
		XSSFRow  rh_s = sheet.getRow(0);
		rh_s.setRowStyle(style);
		
		rh_s = sheet.getRow(1);
		rh_s.setRowStyle(style);
		
		rh_s = sheet.getRow(2);
		rh_s.setRowStyle(style);
		
		rh_s = sheet.getRow(3);
		rh_s.setRowStyle(style);
		
		// Input rows 0 to 3 are headings, so data starts at row 4; the bound is inclusive because
		// getLastRowNum is zero-based. Absent rows are skipped by the null check below.
		for (int row2 = 4; row2 <= rowcount; row2++) {
			
			if (s.getRow(row2) !=null) {
				int cells_row = s.getRow(row2).getLastCellNum();
				
					// A column 1 value longer than 3 characters that is not one of the heading or
					// marker texts is a detail line. Source columns 1, 5, 9, 11 and 18 go to
					// output columns 1, 3, 5, 6 and 8.
					if(formatter.formatCellValue(s.getRow(row2).getCell(1)).length()>3 && !formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("Nºact")
							&& !formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("FeCont") && !formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("***")
							&& !formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("Sociedad") && !formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("Có")
							&& !formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("Nº registros borrados en QSTRE:") && !formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("Nº de registros entrados en QSTRE:"))
					{
						XSSFRow r= sheet.createRow(rowNum++);
						
						r.createCell(1).setCellValue(formatter.formatCellValue(s.getRow(row2).getCell(1)));
						r.createCell(3).setCellValue(formatter.formatCellValue(s.getRow(row2).getCell(5)));
						r.createCell(5).setCellValue(formatter.formatCellValue(s.getRow(row2).getCell(9)));
						r.createCell(6).setCellValue(formatter.formatCellValue(s.getRow(row2).getCell(11)));
						r.createCell(8).setCellValue(formatter.formatCellValue(s.getRow(row2).getCell(18)));
						r.getCell(8).setCellStyle(r_style);
						
						
						// The code in source column 18 is matched by contains, in the order RL,
						// RP, RF, RM, and the first match wins. Each match adds source columns 21,
						// 23, 25, 27 and 29 to that code's _if, _ib, _r, _in and _e sums.
						if(formatter.formatCellValue(s.getRow(row2).getCell(18)).contains("RL")) {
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
						// A code matching none of the four leaves column 7 unset and adds to no
						// sum, yet its amounts are still copied below.
						if(r.getCell(7) !=null) {
							r.getCell(7).setCellStyle(r_style);
						}
						// Amounts go to columns 9 to 13 for every detail line, whatever its code,
						// in the same column order as the sums.
						r.createCell(9).setCellValue(getDouble(formatter.formatCellValue(s.getRow(row2).getCell(21))));
						r.createCell(10).setCellValue(getDouble(formatter.formatCellValue(s.getRow(row2).getCell(23))));
						
						r.createCell(11).setCellValue(getDouble(formatter.formatCellValue(s.getRow(row2).getCell(25))));
						r.createCell(12).setCellValue(getDouble(formatter.formatCellValue(s.getRow(row2).getCell(27))));
						r.createCell(13).setCellValue(getDouble(formatter.formatCellValue(s.getRow(row2).getCell(29))));
						
						System.out.println("Valor = " + formatter.formatCellValue(s.getRow(row2).getCell(1)));
					}
					// A column 1 value of 1 to 3 characters starts a group. It is written once per
					// run of equal values, because repeat holds the last one written. op keeps the
					// last such value and later becomes the "Número de operaciones" line.
					if(formatter.formatCellValue(s.getRow(row2).getCell(1)).length()>=1 && formatter.formatCellValue(s.getRow(row2).getCell(1)).length()<=3 && !formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("Nºact")
							&& !formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("FeCont") && !formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("***")
							&& !formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("Sociedad") && !formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("Có")
							&& !formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("Nº registros borrados en QSTRE:") && !formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("Nº de registros entrados en QSTRE:")
							&& !repeat.equals(formatter.formatCellValue(s.getRow(row2).getCell(1)))) {
								XSSFRow r= sheet.createRow(rowNum++);
								op = formatter.formatCellValue(s.getRow(row2).getCell(1));
								r.createCell(1).setCellValue(formatter.formatCellValue(s.getRow(row2).getCell(1)));
								r.createCell(2).setCellValue(formatter.formatCellValue(s.getRow(row2).getCell(4)));
								r.createCell(4).setCellValue(formatter.formatCellValue(s.getRow(row2).getCell(8)));
								r.createCell(7).setCellValue(formatter.formatCellValue(s.getRow(row2).getCell(13)));
								repeat = formatter.formatCellValue(s.getRow(row2).getCell(1));
						}
						// This test is independent of the two above, so a detail or group row
						// whose column 18 contains "**" is also written as a totals line.
						if(formatter.formatCellValue(s.getRow(row2).getCell(18)).contains("**")){
							System.out.println("TOTAL = " +formatter.formatCellValue(s.getRow(row2).getCell(18)));
							// Leaves one empty row before the totals line.
							rowNum=rowNum+1;
							XSSFRow r= sheet.createRow(rowNum++);
							r.createCell(9).setCellValue(getDouble(formatter.formatCellValue(s.getRow(row2).getCell(21))));
							r.getCell(9).setCellStyle(t_style);
							// Keys "02" and "03" hold the raw text of source columns 23 and 25.
							// With several "**" rows, the last one wins.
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
							
							// Grey spacer row after each totals line.
							r= sheet.createRow(rowNum++);
							r.setRowStyle(sp_style);
						}
						// Record counts are copied as text from source column 14 here and column
						// 15 below.
						if(formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("Nº registros borrados en QSTRE:")){
							XSSFRow r= sheet.createRow(rowNum++);
							r.createCell(1).setCellValue("Nº registros borrados en QSTRE:");
							r.createCell(4).setCellValue((formatter.formatCellValue(s.getRow(row2).getCell(14))));
						}
						if(formatter.formatCellValue(s.getRow(row2).getCell(1)).contains("Nº de registros entrados en QSTRE:")){
							XSSFRow r= sheet.createRow(rowNum++);
							r.createCell(1).setCellValue("Nº de registros entrados en QSTRE:");
							r.createCell(4).setCellValue((formatter.formatCellValue(s.getRow(row2).getCell(15))));
						}	
			}	
		}
		
		// modelo is "115" from its declaration and is never set to anything else.
		if(modelo.contains("115")) {
			XSSFRow r= sheet.createRow(rowNum++);
			r.createCell(1).setCellValue("Número de operaciones: ");
			// Key "01" is the last group value seen, or "" when the sheet had no group rows.
			totales.put("01",op.toString());
			r.createCell(2).setCellValue(op);
			
			// "#.##" keeps at most two decimals and no grouping, for example 1234.567 becomes
			// "1234.57" and 1234.5 becomes "1234.5". The decimal separator comes from the default
			// locale.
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
			
			// Header row for the validation line that follows.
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
			
			// validation may lack the key. The null check below then leaves the result at "NO
			// COINCIDEN".
			String v475103 = validation.get("475103");
			
			r.createCell(10).setCellValue(getDouble(v475103));
			r.createCell(11).setCellValue(getDouble(rl_r_d));
			r.createCell(12).setCellValue("NO COINCIDEN");
			
			if(v475103!=null) {
				// Both sides drop the sign. The formatted sum turns "." into ",", and the expected
				// value drops "." before the comparison. Example: a sum of -1234.56 formatted as
				// "-1234.56" becomes "1234,56", and "-1.234,56" also becomes "1234,56", so the
				// result is COINCIDEN. A trailing zero in the expected value, as in "1234,50",
				// does not match "1234,5".
				if(rl_r_d.toString().replace(".", ",").replace("-","").equals(v475103.replace(".", "").replace("-",""))){
					r.createCell(12).setCellValue("COINCIDEN");
				}
			}
			
		}else {
			XSSFRow r= sheet.createRow(rowNum++);
			r.createCell(1).setCellValue("Número de operaciones: ");
			r.createCell(2).setCellValue(op);
			totales.put("07111",op.toString());
			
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
				if(rp_r_d.toString().replace(".", ",").equals(v475101.replace(".", ""))){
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
				if(rf_r_d.toString().replace(".", ",").equals(v475102.replace(".", ""))){
					r.createCell(12).setCellValue("COINCIDEN");
				}
			}
			
		}
		// The totals map is attached to the result together with modelo and the output workbook.
		t.setTotales(totales);
		files_complete.setTotales(t);	
		files_complete.setModelo(modelo);
		files_complete.setRfiles(diario);
		
		// Only the input workbook is closed here. If any step above throws, it is not closed.
		workbook.close();
		
		return files_complete;
	}

}
