package com.torvatix.services;

import com.torvatix.entities.CifCatalog;
import com.torvatix.model.RFiles;
import com.torvatix.model.Registros;
import com.torvatix.model.Totales;
import com.torvatix.repositories.CifCatalogRepository;
import com.torvatix.repositories.ViesClientRepository;
import com.torvatix.wsdl.CheckVatResponse;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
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
	
	@Autowired
	ViesClientRepository viesClientRepository;
	
	@Autowired
	CifCatalogRepository cifCatalog;
	
	
	private static final Logger LOGGER = LoggerFactory.getLogger(GenerateFileService.class);
	/**
	 * Builds an output workbook from the first sheet of the uploaded file. The main sheet, named
	 * after the file, holds deductible rows and the "390" sheet holds non-deductible ones. Rows
	 * coded D1 or C4 are collected into one 349 list, and ZX rows whose country is not "Reino
	 * Unido" into another. Per-code totals are returned alongside.
	 */
	public RFiles generateFile303(byte[] file_bytes, String name) throws IOException {
		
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
		// d1 depends only on the file name and is fixed for the whole call.
		if (name.contains("LFR")) {
			d1="1";
		} else {
			d1="2";
		}
		XSSFWorkbook diario = new XSSFWorkbook();
		XSSFSheet sheet = diario.createSheet(name);
		XSSFSheet sheet_nd = diario.createSheet("390");
		
		try {
			
			workbook = WorkbookFactory.create(new ByteArrayInputStream(file_bytes));
			LOGGER.info(("Procesando archivo "+name) + "- Modelo 303");
		} catch (EncryptedDocumentException e) {	
		} catch (InvalidFormatException e2) {
		}catch (IOException e1) {
			LOGGER.error(e1.getMessage());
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
		// The three arrays are read at the same index as red, green and blue, so they must keep
		// equal length.
		int[] code_val = {249,133,245,115,203,229,246,183,52,210,229,175};
		int[] code_val_1 = {231,193,183,198,67,231,221,149,152,180,152,122};
		int[] code_val_2 = {159,233,177,182,53,233,204,11,219,222,102,197};
		int color_val_i=0;
		int code_val2 = 10;
		String color_code="";
		String color_code2 = "";
		int iva = 0;
		int type = 0;
		Double calculo = 0.0;
		type = 0;
		for (int row = 0; row <= rowcount; row++) {
				ArrayList<String> pos = new ArrayList<>();
				if (s.getRow(row)!= null) {
					int columncount = s.getRow(row).getLastCellNum();
					int col2=0;
		// Rows 0 to 7 are copied to both sheets as a yellow-filled header.
		if (row<=7) {
			XSSFRow r_nd    = sheet_nd.createRow(rowNum_nd++);
			XSSFRow r = sheet.createRow(rowNum++);
			    // col2 is the output column and runs ahead of col. When it reaches 8 or 18, col is
			    // stepped back so the same source cell is read again into the next output column.
			    // In header rows this inserts one blank at 8 and one at 18.
			    for (int col = 0; col < columncount; col++) {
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
					// Any code containing N3, S0, SX or V0 goes only to the 390 sheet. Every other
					// code is treated as deductible. Here only one blank is inserted at output 8
					// and one at 18, so amounts sit 1 column to the right.
					type = 1;
					XSSFRow r_nd    = sheet_nd.createRow(rowNum_nd++);
					    for (int col = 0; col < columncount; col++) {
					    	if (col2 == 8 || col2 == 18) {
					    		col = col-1;
					    		r_nd.createCell(col2).setCellValue("");
					    	}
					    	else {
						    	r_nd.createCell(col2).setCellValue(formatter.formatCellValue(s.getRow(row).getCell(col)));
					    	}
					    	// An empty source column 9 marks a total row. It is stored by code,
					    	// and a blank row is added after it in the 390 sheet.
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
			    	XSSFRow r = sheet.createRow(rowNum++);
			    	
				    for (int col = 0; col < columncount; col++) {
					
				    	// In deductible rows, output column 8 takes three cells (8, 9, 10) and
				    	// output column 18 takes the country code. Source columns 8 to 14
				    	// therefore land 3 to the right and source 15 onward land 4 to the right.
				    	// For example, source 13 (the code) lands in output 16.
				    	if (col2 != 8 && col2 != 18) {
				    		r.createCell(col2).setCellValue(formatter.formatCellValue(s.getRow(row).getCell(col)));
				    		if (col == 14) {
				    			// Integer.parseInt throws on any text that is not a plain integer,
				    			// such as "21,0" or an empty cell, and that exception ends the
				    			// whole call. The value stays in iva for later rows.
				    			iva = Integer.parseInt(formatter.formatCellValue(s.getRow(row).getCell(col)));
				    		}
				    	}
				    	else {
				    		col=col-1;
				    		// The country name in source column 16 is looked up in the catalog. An
				    		// unknown name becomes "", which skips the VIES check and leaves
				    		// output column 18 blank.
				    		String code_p = paises.get(formatter.formatCellValue(s.getRow(row).getCell(16)));
		    				if (code_p== null)
		    				{
		    					code_p = "";
		    				}
				    		if (col2 == 8)
				    		{
				    			nif = formatter.formatCellValue(s.getRow(row).getCell(7));
				    			String nom_cliente = formatter.formatCellValue(s.getRow(row).getCell(9));
				    			String consta="";
				    			if (	(formatter.formatCellValue(s.getRow(row).getCell(13)).equals("D1") || 
							    				formatter.formatCellValue(s.getRow(row).getCell(13)).equals("ZX") || 
							    				formatter.formatCellValue(s.getRow(row).getCell(13)).equals("C4") )  	
							    				&&(nif.length()>=9)
							    				&& !(code_p.equals(""))
							    		) 
					    			
					    		{
					    			
					    			// A VIES check is made only for D1, ZX or C4 rows whose NIF
					    			// has at least 9 characters and whose country maps to a code.
					    			// The length guard keeps substring(0, 2) in range. For
					    			// example, "DE123-456789" becomes "123456789": the two-letter
					    			// prefix and the hyphens are removed.
					    			String vat = "";
					    			if (nif.substring(0, 2).matches("[a-zA-Z][a-zA-Z]")) {
					    				vat= nif.substring(2, nif.length());
					    			}
					    			else {
					    				vat=nif;
					    			}
					    			vat = vat.replace("-", "");
					    			try
					    			{	
						    			// Any exception from the remote check is handled by the
						    			// catch below. That path still runs the same catalog
						    			// lookup and writes the same three cells.
						    			CheckVatResponse response = viesClientRepository.getValidation( code_p, vat);
						    			if (!response.isValid()) {		    				
						    				r.createCell(col2).setCellValue("NO CONSTA");
						    				consta="NO CONSTA";
						    				String noConsta="";
						    				int v=0;
						    				String status="NO CONSTA";
						    				String nomCliente="";
						    				XSSFCellStyle const_style = diario.createCellStyle();
						    				XSSFCellStyle nocons_style = diario.createCellStyle();
						    				const_style.setFillForegroundColor(new XSSFColor(new java.awt.Color(0, 176, 240)));
						    				const_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
						    				nocons_style.setFillForegroundColor(new XSSFColor(new java.awt.Color(255, 192, 0)));
						    				nocons_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
						    				
						    				noConsta="";
						    				// This lookup strips commas, dots and spaces from both
						    				// names and matches when the catalog name contains the
						    				// client name and the country matches. The last match
						    				// wins. A client name that is empty after stripping
						    				// matches every catalog entry for that country.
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
											consta="CONSTA";
											XSSFCellStyle val_style = diario.createCellStyle();
											val_style.setFillForegroundColor(new XSSFColor(new java.awt.Color(0, 176, 80)));
											val_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
					    					
						    				r.createCell(col2++).setCellValue("");
				    						r.getCell(col2-1).setCellStyle(val_style);
				    						r.createCell(col2++).setCellValue("");
				    						r.getCell(col2-1).setCellStyle(val_style);
				    						r.createCell(col2).setCellValue("COSTA");
				    						r.getCell(col2).setCellStyle(val_style);
						    			}					    					
					    			}
					    				catch (Exception e) {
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
							val_style.setFillForegroundColor(new XSSFColor(new java.awt.Color(0, 176, 80)));
							val_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
						    				
		    				const_style.setFillForegroundColor(new XSSFColor(new java.awt.Color(0, 176, 240)));
		    				const_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		    				nocons_style.setFillForegroundColor(new XSSFColor(new java.awt.Color(255, 192, 0)));
		    				nocons_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		    				
		    				
		    				noConsta="";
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
				    			 // With no VIES check, three cells are still used: this one, plus
				    			 // the two skipped by += 2 and the col2++ at the end of the loop.
				    			 // This keeps the later columns aligned with checked rows.
				    			 r.createCell(col2).setCellValue("");
				    			 col2 += 2;
				    		 }
				    		
				    			// consta carries the VIES result into the record. It stays "" when
				    			// no check was made for the row.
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
				    			r.createCell(col2).setCellValue(code_p);
				    		}
				    	}
				    	
					    if (col == 6 && formatter.formatCellValue(s.getRow(row).getCell(col)).equals("")) {
							// A row whose source column 6 is empty is a subtotal row. The check
							// runs at col 6, before col 14 of the same row is read, so iva still
							// holds the rate from an earlier detail row.
							type=3;
							if (!(formatter.formatCellValue(s.getRow(row).getCell(13)).equals("D1") || formatter.formatCellValue(s.getRow(row).getCell(13)).equals("C4"))) {
								totales.put(formatter.formatCellValue(s.getRow(row).getCell(13)), formatter.formatCellValue(s.getRow(row).getCell(10)));
								totales_iva.put(formatter.formatCellValue(s.getRow(row).getCell(13)), formatter.formatCellValue(s.getRow(row).getCell(11)));
							}
							else {
								// D1 and C4 keys get the d1 suffix, so the same code reads "D11"
								// for LFR files and "D12" otherwise. A later subtotal with the
								// same key replaces the earlier one.
								totales.put(formatter.formatCellValue(s.getRow(row).getCell(13)) + d1, formatter.formatCellValue(s.getRow(row).getCell(10)));
								totales_iva.put(formatter.formatCellValue(s.getRow(row).getCell(13)) +d1, formatter.formatCellValue(s.getRow(row).getCell(11)));
							}
				    		
				    		String total_vl = formatter.formatCellValue(s.getRow(row).getCell(10));
				    		if (!(formatter.formatCellValue(s.getRow(row).getCell(13)).equals("P0") || formatter.formatCellValue(s.getRow(row).getCell(13)).equals("RN"))) {
				    			
				    			// The D1 subtotal values are held in t_d1..t_d3 only for the
				    			// length of this call. They are written to cells 11 to 13 only
				    			// when d1 is "2".
				    			if (formatter.formatCellValue(s.getRow(row).getCell(13)).equals("D1") && d1 == "1") {	
				    				sheet.createRow(rowNum++);
				    				t_d1 = formatter.formatCellValue(s.getRow(row).getCell(10));
				    				t_d2 = formatter.formatCellValue(s.getRow(row).getCell(11));
				    				t_d3 = formatter.formatCellValue(s.getRow(row).getCell(12));
				    			}
				    				else if (formatter.formatCellValue(s.getRow(row).getCell(13)).equals("D1") && d1 == "2") {	
				    					XSSFRow r_tot = sheet.createRow(rowNum++);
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
				    			// Worked example: with an amount of "-1000" and iva 21, the minus
				    			// sign is removed, 1000 * 21 / 100 = 210.0, and "210,0" is
				    			// written.
				    			calculo = (calculo*iva)/100.0;

				    			r_tot.createCell(11).setCellValue(calculo.toString().replace(".", ","));
				    		}
 				    		
				    	}
				    	
				    	col2++;
				    }
				    
				}	
			}
				// type is not reset per row and is never set for header rows. Styling therefore
				// applies to whatever row was last written to that sheet.
				if (type == 2) {
			    	int reg = rowNum-1;
			    	XSSFRow rh_s = sheet.getRow(reg);
			    	XSSFCellStyle t_style = diario.createCellStyle();
				    if (rh_s.getLastCellNum() >= 13) {
				    	if (!formatter.formatCellValue(rh_s.getCell(16)).equals(color_code)) {
				    		color_code = formatter.formatCellValue(rh_s.getCell(16));
				    		// The index moves when output column 16 differs from the previous
				    		// styled row. It wraps from 11 back to 1, which keeps it inside the
				    		// 12-entry arrays.
				    		if (color_val_i == 11)
				    		color_val_i=0;
				    		color_val_i++;
				    	}
				    	t_style.setFillForegroundColor(new XSSFColor(new java.awt.Color(code_val[color_val_i], code_val_1[color_val_i], code_val_2[color_val_i])));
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
				    			// 10. java.awt.Color rejects values above 255, so at most 49
				    			// changes fit.
				    			code_val2 = code_val2+5;
				    			color_code2 = formatter.formatCellValue(rh_s.getCell(16));
				    		}
				    	t_style.setFillForegroundColor(new XSSFColor(new java.awt.Color(code_val2, 100, code_val2)));
				    	t_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				    	rh_s.getCell(16).setCellStyle(t_style);
				    	}		    		
				}
				
		// ZX rows for "Reino Unido" and ZI rows for "Polonia" are shaded red across output columns
		// 12 to 21. getCell returns null when any of those cells is absent.
		if (formatter.formatCellValue(s.getRow(row).getCell(13)).equals("ZX") 
		&& formatter.formatCellValue(s.getRow(row).getCell(16)).equals("Reino Unido")) {
		    XSSFRow rh_s = sheet.getRow(rowNum-1);
		    XSSFCellStyle red_style = diario.createCellStyle();
		    red_style.setFillForegroundColor(new XSSFColor(new java.awt.Color(255, 0, 0)));
		    red_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		    for (int r = 12; r < 22; r++) {
		    	rh_s.getCell(r).setCellStyle(red_style);
		    }
		}
		else if (formatter.formatCellValue(s.getRow(row).getCell(13)).equals("ZI") 
				&& formatter.formatCellValue(s.getRow(row).getCell(16)).equals("Polonia")) {
			    XSSFRow rh_s = sheet.getRow(rowNum-1);
			    XSSFCellStyle red_style = diario.createCellStyle();
			    red_style.setFillForegroundColor(new XSSFColor(new java.awt.Color(255, 0, 0)));
			    red_style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			    for (int r = 12; r < 22; r++) {
			    	rh_s.getCell(r).setCellStyle(red_style);
			    }
			}
				}
			}
		
		// Output columns 13 to 15 hold source columns 10 to 12 (amount, VAT, gross). They are
		// turned from text into numbers from row 4 onward. The loop stops before getLastRowNum, so
		// the last row keeps text.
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
		
		// In the 390 sheet the same three source columns sit at 11 to 13.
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
		
		files_complete.setRfiles(diario);
		// The input workbook is closed only after every read from s is done.
		workbook.close();
		
		
		// Both 349 lists are ordered by name before they are returned.
		Collections.sort(d1349, Comparator.comparing(regs->regs.getNombre()));
		d1349.stream().forEach(regs -> regs.toString());
		LOGGER.info("Ordenamiento D1 349: Size"+d1349.size());
		Collections.sort(zx349, Comparator.comparing(regs->regs.getNombre()));
		zx349.stream().forEach(regs -> regs.toString());
		LOGGER.info("Ordenamiento ZX 349: Size"+zx349.size());
				
		Totales t = new Totales();
		t.setTotales(totales);
		t.setTotales_iva(totales_iva);
		
		
		files_complete.setD1349(d1349);
		files_complete.setZx349(zx349);
		files_complete.setTotales(t);
		
		return files_complete;
	}
	
	

}
