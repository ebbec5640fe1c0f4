package com.torvatix.services;
import com.torvatix.model.RFiles;
import com.torvatix.model.Totales;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

/**
 * Turns an uploaded withholding journal report into a new workbook with one sheet. It also returns
 * the model number and the totals found.
 */
@Service
public class GenerateFileService {

	/**
	 * Builds the processed workbook for models 111/115 from the uploaded file,
	 * filling the journal sheet and the model totals.
	 */
	public RFiles generateFile111(byte[] file_bytes, String name, HashMap<String, String> validation) throws IOException, EncryptedDocumentException, InvalidFormatException {
		Totales t = new Totales();
		
		RFiles files_complete = new RFiles();
		List<RFiles> filesResponse = new ArrayList<>();
		List<File> finalFiles = new ArrayList<>();
		ArrayList<HashMap<String, Double>> sumas_list = new ArrayList<HashMap<String, Double>>();
		ArrayList<HashMap<String, Double>> saldos_lits = new ArrayList<HashMap<String, Double>>();
		HashMap<String, String> totales = new HashMap<String, String>();
		HashMap<String, Double> sumas = new HashMap<String, Double>();
		HashMap<String, Double> saldos = new HashMap<String, Double>();
		new HashMap<String, Double>();
		
		Workbook workbook2 = null;
		XSSFWorkbook w349 = null; 
		String controles_name = "";
		new DataFormatter();
		String rp_sum = "";
		String rf_sum =  "";
		String sumas_file = "";
		String resultado = "";
		String resultados = "";
		
		Workbook workbook = null;
		FileInputStream file2 = null;
		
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
		
		// WorkbookFactory works out the format from the bytes themselves, so this reads .xls and
		// .xlsx uploads alike. Only the first sheet is read.
		workbook = WorkbookFactory.create(new ByteArrayInputStream(file_bytes));
		
		Sheet s = workbook.getSheetAt(0);
		String model = new String(); 
		// This is the zero-based index of the last row, which is why the loop uses <=. Rows before
		// it may be missing, so each one is null-checked.
		int rowcount = s.getLastRowNum();
		
		// get formatter
		DataFormatter formatter = new DataFormatter();
		 List<Cell> celdasconstrain = new ArrayList<Cell>();
		 // The styles are created once and shared. Each createCellStyle call adds another style to
		 // the workbook, so making them per cell would grow it quickly.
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
		
		 XSSFRow rh =  sheet.createRow(rowNum++);
		 
		// The first two source rows are copied as title lines. The source must have rows 0 and 1,
		// or this throws NullPointerException.
		rh.createCell(0).setCellValue(formatter.formatCellValue(s.getRow(0).getCell(0)));
		rh.getCell(0).setCellStyle(style);
		
		 rh  =  sheet.createRow(rowNum++);
		
		rh.createCell(0).setCellValue(formatter.formatCellValue(s.getRow(1).getCell(0)));
		rh.getCell(0).setCellStyle(style);
		
		 // These two heading rows follow the source's two-line layout. The operation fields
		 // (Nºact, account, NIF, address) go on the first line, and the document fields and
		 // amounts on the second.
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
		
		
		// Starts at 4 to skip the source's own title and heading rows, which are rebuilt above.
		for(int row = 4; row <= rowcount; row++) {
			
			if(s.getRow(row) != null) {
				int cellcount = s.getRow(row).getLastCellNum();
		
					// A detail line has more than three characters in column 1. Heading text that
					// repeats on each page and the record-count footers are excluded by content.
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
							
							
							
							// The tests run in the order RL, RP, RF, RM, using contains, and the
							// first match wins. One RL line switches the whole file to model 115,
							// and nothing switches it back.
							if(formatter.formatCellValue(s.getRow(row).getCell(18)).contains("RL")) {
								modelo = "115";
								r.createCell(7).setCellValue("19%");//%
								// Running totals per key for columns 21, 23, 25, 27 and 29:
								// invoice amount, base, withholding, net and exempt.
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
							 
							// A line whose key matches none of the four codes gets no rate cell.
							// This check skips styling in that case.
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
					
				// An operation header has 1 to 3 characters in column 1. It is written only when
				// it differs from the previous header, so a header that repeats right after itself
				// (such as on a page break) appears once.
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
					// This holds the last operation number seen. It is later written as "Número de
					// operaciones", so the count relies on numbering that runs in sequence. If no
					// header was found it stays "".
					op = formatter.formatCellValue(s.getRow(row).getCell(1));
					
					r.createCell(1).setCellValue(formatter.formatCellValue(s.getRow(row).getCell(1)));
					r.createCell(2).setCellValue(formatter.formatCellValue(s.getRow(row).getCell(4)));
					r.createCell(4).setCellValue(formatter.formatCellValue(s.getRow(row).getCell(8)));
					r.createCell(7).setCellValue(formatter.formatCellValue(s.getRow(row).getCell(13)));
					
					repeat = formatter.formatCellValue(s.getRow(row).getCell(1));
					
				}
				 
				// A source total line is marked with "**" in column 18. It is written after one
				// blank row and followed by a grey separator row. Each later total line overwrites
				// keys 08111 and 09111, so the last one wins.
				if(formatter.formatCellValue(s.getRow(row).getCell(18)).contains("**")) {
					
					System.out.println("TOTAL = " + formatter.formatCellValue(s.getRow(row).getCell(18)));
					
					rowNum++;
					XSSFRow r =  sheet.createRow(rowNum++);
					r.createCell(9).setCellValue((getDouble(formatter.formatCellValue(s.getRow(row).getCell(21)))));
						r.getCell(9).setCellStyle(t_style);
						// Key 08111 stores the raw text of column 23 (base) and 09111 the raw text
						// of column 25 (withholding). Neither is parsed.
						totales.put("08111", formatter.formatCellValue(s.getRow(row).getCell(23)));
					r.createCell(10).setCellValue((getDouble(formatter.formatCellValue(s.getRow(row).getCell(23)))));
						r.getCell(10).setCellStyle(t_style);
						totales.put("09111", formatter.formatCellValue(s.getRow(row).getCell(25)));
					r.createCell(11).setCellValue((getDouble(formatter.formatCellValue(s.getRow(row).getCell(25)))));
						r.getCell(11).setCellStyle(t_style);
					r.createCell(12).setCellValue((getDouble(formatter.formatCellValue(s.getRow(row).getCell(27)))));
						r.getCell(12).setCellStyle(t_style);
					r.createCell(13).setCellValue((getDouble(formatter.formatCellValue(s.getRow(row).getCell(29)))));
						r.getCell(13).setCellStyle(t_style);
						
					
						r =  sheet.createRow(rowNum++);
						
					r.setRowStyle(sp_style);
					
				}
				// The record-count footers are copied with their value from column 14 or 15.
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
		
		// Model 111 gets a summary by RP, RF and RM. Model 115, set by any RL line, gets only the
		// RL summary.
		if(!modelo.contains("115")) {
		XSSFRow r =  sheet.createRow(rowNum++);
		r.createCell(1).setCellValue("Número de operaciones: ");
		totales.put("07111", op.toString());
		r.createCell(2).setCellValue(op);
	
		// "#.##" rounds to at most two decimals, uses no grouping and drops trailing zeros. For
		// example, 1234.567 becomes "1234.57" and 1234.5 becomes "1234.5". The decimal separator
		// depends on the default locale.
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
		r.getCell(8).setCellStyle(r_style);;
		
		
		
		r.createCell(9).setCellValue(getDouble(rp_if_d));
		
		r.createCell(10).setCellValue(getDouble(rp_ib_d));
		r.createCell(11).setCellValue(getDouble(rp_r_d));
		r.createCell(12).setCellValue(getDouble(rp_in_d));
		r.createCell(13).setCellValue(getDouble(rp_e_d));
		
		r = sheet.createRow(rowNum++);
		r.createCell(7).setCellValue("RF");
		r.getCell(7).setCellStyle(r_style);
		r.createCell(8).setCellValue("7%");
		r.getCell(8).setCellStyle(r_style);;
		r.createCell(9).setCellValue(getDouble(rf_if_d));
		r.createCell(10).setCellValue(getDouble(rf_ib_d));
		r.createCell(11).setCellValue(getDouble(rf_r_d));
		;
		r.createCell(12).setCellValue(getDouble(rf_in_d));
		r.createCell(13).setCellValue(getDouble(rf_e_d));
		
		r = sheet.createRow(rowNum++);
		r.createCell(7).setCellValue("RM");
		r.getCell(7).setCellStyle(r_style);
		r.createCell(8).setCellValue("1%");
		r.getCell(8).setCellStyle(r_style);;
		r.createCell(9).setCellValue(getDouble(rm_if_d));
		r.createCell(10).setCellValue(getDouble(rm_ib_d));
		r.createCell(11).setCellValue(getDouble(rm_r_d));
		r.createCell(12).setCellValue(getDouble(rm_in_d));
		r.createCell(13).setCellValue(getDouble(rm_e_d));
		
		// One blank row, then the heading row of the validation block.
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
		
		
		// validation holds ledger balances keyed by account. RP withholding is checked against
		// 475101 and RF against 475102. A missing key leaves "NO COINCIDEN".
		String v475101 = validation.get("475101");
		r.createCell(10).setCellValue(getDouble(v475101));
		
		r.createCell(11).setCellValue(getDouble(rp_r_d));
		r.createCell(12).setCellValue("NO COINCIDEN");
		if(v475101 != null) {
			// The comparison is on text. The computed value has "." turned into ",", and the
			// ledger value has its "." grouping removed. For example, "1234.5" becomes "1234,5",
			// which matches "1.234,5".
			if(rp_r_d.toString().replace(".", ",").equals(v475101.replace(".", ""))) {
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
			if(rf_r_d.toString().replace(".", ",").equals(v475102.replace(".", ""))) {
				r.createCell(12).setCellValue("COINCIDEN");
			}
		}
		}else {
			XSSFRow r =  sheet.createRow(rowNum++);
			r.createCell(1).setCellValue("Número de operaciones: ");
			r.createCell(2).setCellValue(op);
			totales.put("07111", op.toString());
		
			
			String rl_if_d = new DecimalFormat("#.##").format(rl_if);
			String rl_ib_d = new DecimalFormat("#.##").format(rl_ib);
			String rl_r_d = new DecimalFormat("#.##").format(rl_r);
			String rl_in_d = new DecimalFormat("#.##").format(rl_in);
			String rl_e_d = new DecimalFormat("#.##").format(rl_e);
			
			r.createCell(7).setCellValue("RL");
			r.getCell(7).setCellStyle(r_style);
			r.createCell(8).setCellValue("19%");
			r.getCell(8).setCellStyle(r_style);;
			r.createCell(9).setCellValue(getDouble(rl_if_d));
			r.createCell(10).setCellValue(getDouble(rl_ib_d));
			r.createCell(11).setCellValue(getDouble(rl_r_d));
			;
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
				// Minus signs are removed on both sides, so an RL total matches 475103 whatever
				// the sign of either value.
				if(rl_r_d.toString().replace(".", ",").replace("-", "").equals(v475103.replace(".", "").replace("-", ""))) {
					r.createCell(12).setCellValue("COINCIDEN");
				}
			}
		}
		
		// totales ends up holding 07111 (operation number), 08111 and 09111.
		t.setTotales(totales);
		files_complete.setTotales(t);
		files_complete.setModelo(modelo);
        
		// The built workbook is returned still open, so the caller writes and closes it. Only the
		// source workbook is closed here.
		files_complete.setRfiles(diario);
			
		workbook.close();
		return files_complete;
	}
	
	
}
