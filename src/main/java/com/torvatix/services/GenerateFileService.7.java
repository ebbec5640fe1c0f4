package com.torvatix.services;
import java.util.HashMap;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Generates the fixed-width text records for forms 115, 123 and 349,
 * and pads values to fixed widths.
 */
@Service
public class GenerateFileService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(GenerateFileService.class);
	
	public String generateTxt115 (Workbook control, String empresa, String mes, String periodo){
		HashMap<String, Object> validarLista= new HashMap<String, Object>();
		DataFormatter formatter = new DataFormatter();
		FormulaEvaluator evaluator = control.getCreationHelper().createFormulaEvaluator();
		
		int total_sheets_control=control.getNumberOfSheets();
		String cadena="";
		int m = 0;
		// Picks the column for the period. Monthly "05" gives column 6; for a quarter like "1T"
		// only the first character counts, giving column 2.
		if (mes.contains("T")) {
			m = (int) Integer.parseInt(mes.substring(0, 1))+1;
		}else{
			m = (int) Integer.parseInt(mes)+1;
		}
		
		// Every sheet whose name contains empresa rebuilds cadena, so the last match wins. With no
		// match the result is "".
		for (int sheet = 0; sheet <total_sheets_control; sheet++) {
			//Solo se lee aquella hoja cuyo nombre coincida con el nombre de la empresa seleccionada
			if(control.getSheetName(sheet).contains(empresa)) {
				
				//Obtenemos una pestaña (hoja de calculo) de la empresa
				Sheet empresa_sheet = control.getSheetAt(sheet);
				
				int total_rows_empresa=empresa_sheet.getLastRowNum();
				LOGGER.info("Rows a procesar:"+total_rows_empresa);



				// Formula cells are evaluated here rather than formatted. The number then goes
				// through String.valueOf and padLeft, so 1234.5 is written as "123450".
				Cell cell = empresa_sheet.getRow(13).getCell(m);
				CellValue cellValue = evaluator.evaluate(cell);

				// The AUX block is always 78 + 9 + 213 = 300 characters. The "#6" width after it
				// means periodo and mes must together be six characters.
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
						padLeft(17,String.valueOf(cellValue.getNumberValue()),"0")+ //		#17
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

	public String generateTxt123 (Workbook control, String empresa, String mes, String periodo){
		HashMap<String, Object> validarLista= new HashMap<String, Object>();
		DataFormatter formatter = new DataFormatter();
		FormulaEvaluator evaluator = control.getCreationHelper().createFormulaEvaluator();

		int total_sheets_control=control.getNumberOfSheets();
		String cadena="";
		int m = 0;
		if (mes.contains("T")) {
			m = (int) Integer.parseInt(mes.substring(0, 1))+1;
		}else{
			m = (int) Integer.parseInt(mes)+1;
		}

		for (int sheet = 0; sheet <total_sheets_control; sheet++) {
			//Solo se lee aquella hoja cuyo nombre coincida con el nombre de la empresa seleccionada
			if(control.getSheetName(sheet).contains(empresa)) {

				//Obtenemos una pestaña (hoja de calculo) de la empresa
				Sheet empresa_sheet = control.getSheetAt(sheet);

				int total_rows_empresa=empresa_sheet.getLastRowNum();
				LOGGER.info("Rows a procesar:"+total_rows_empresa);

				// Same layout as the 115 record, but the data sits lower in the sheet and there
				// are three more amount fields.
				Cell cell = empresa_sheet.getRow(17).getCell(m);
				CellValue cellValue = evaluator.evaluate(cell);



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
						padLeft(17,String.valueOf(evaluator.evaluate(empresa_sheet.getRow(16).getCell(m)).getNumberValue()),"0")+ //		#17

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

	public String generateTxt349 (Workbook lf349, String empresa, String mes, String periodo, Workbook complementaria){
		HashMap<String, Object> validarLista = new HashMap<String, Object>();
		DataFormatter formatter = new DataFormatter();
		FormulaEvaluator evaluator = lf349.getCreationHelper().createFormulaEvaluator();

		int total_sheets_control=lf349.getNumberOfSheets();
		int total_sheets_complementaria=complementaria.getNumberOfSheets();
		String cadena="";
		int m = 0;
		if (mes.contains("T")) {
			m = (int) Integer.parseInt(mes.substring(0, 1))+1;
		}else{
			m = (int) Integer.parseInt(mes)+1;
		}

		//Obtenemos una pestaña (hoja de calculo) de la empresa
		int sheet_comp=0;
		// If several sheets match, the last one wins; if none match, sheet 0 is used.
		for (int sheet = 0; sheet < total_sheets_complementaria ; sheet++) {
			//Solo se lee aquella hoja cuyo nombre coincida con el nombre de la empresa seleccionada
			if(complementaria.getSheetName(sheet).contains(empresa)) {
				sheet_comp=sheet;

			}
		}
		Sheet compl_sheet = complementaria.getSheetAt(sheet_comp);
		// The operations always come from the first sheet of lf349, whatever empresa is.
		Sheet empresa_sheet = lf349.getSheetAt(0);


		int rowcount = empresa_sheet.getLastRowNum();

		// The first "TOTAL OPERACIONES" row gives the totals, a later one the rectifications
		String t_op="";
		String t="";
		String r_op="";
		String r="";
		int top=0;
		for (int row = 0; row <= rowcount; row++) {

			if (empresa_sheet.getRow(row) != null) {
				if(formatter.formatCellValue(empresa_sheet.getRow(row).getCell(1)).contains("TOTAL OPERACIONES") && top==1){
					r_op=formatter.formatCellValue(empresa_sheet.getRow(row).getCell(2));
					r=formatter.formatCellValue(empresa_sheet.getRow(row).getCell(13));
				}
				// This check must stay after the top==1 one: otherwise the first total row would
				// also be read as the rectification row. Each later match overwrites r_op and r,
				// so the last one is kept.
				if(formatter.formatCellValue(empresa_sheet.getRow(row).getCell(1)).contains("TOTAL OPERACIONES") && top==0){
					t_op=formatter.formatCellValue(empresa_sheet.getRow(row).getCell(2));
					t=formatter.formatCellValue(empresa_sheet.getRow(row).getCell(13));
					top=1;
				}


			}
		}

		int total_rows_empresa=empresa_sheet.getLastRowNum();
		LOGGER.info("Rows a procesar:"+total_rows_empresa);

		// With a 4-character periodo and a 2-character mes, this header record is 500 characters
		// long before the newline.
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

				// Each total row takes its partner data from the row just above it, so a total can
				// never be the first row of the sheet. With a 4-character periodo, each of these
				// records is 500 characters long.
				if(formatter.formatCellValue(empresa_sheet.getRow(row).getCell(12)).contains("TOTAL OP 349")){
					cadena+="2349"+
							periodo+
							padLeft(9,formatter.formatCellValue(compl_sheet.getRow(2).getCell(1)),"0")+
							String.format("%58s", "")+
							padRight(2,formatter.formatCellValue(empresa_sheet.getRow(row-1).getCell(18)), " ")+
							padRight(15,formatter.formatCellValue(empresa_sheet.getRow(row-1).getCell(7)).replace("-", ""), " ")+
							padRight(40,formatter.formatCellValue(empresa_sheet.getRow(row-1).getCell(12)), " ")+
							padRight(1,formatter.formatCellValue(empresa_sheet.getRow(row-1).getCell(2)), " ")+
							padLeft(13,formatter.formatCellValue(empresa_sheet.getRow(row).getCell(13)),"0")+
							String.format("%32s", "")+
							padRight(2,formatter.formatCellValue(compl_sheet.getRow(14).getCell(1)), " ")+
							padRight(15,formatter.formatCellValue(compl_sheet.getRow(15).getCell(1)), " ")+
							padRight(40,formatter.formatCellValue(compl_sheet.getRow(16).getCell(1)), " ")+
							String.format("%265s", "")+

							"\n";
				}

				// A rectification total is skipped only when it formats exactly as "0"; a value
				// like "0.00" is still written.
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
							padLeft(13,formatter.formatCellValue(empresa_sheet.getRow(row).getCell(13)),"0")+
							padLeft(13,formatter.formatCellValue(empresa_sheet.getRow(row).getCell(13)),"0")+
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
	 * Amounts are written without separators: a value with one decimal digit gets a second one
	 * first, so "12.5" becomes "12.50" and then "1250", and padLeft(6, ...) gives "001250". A
	 * minus sign becomes "N", so "-3.25" gives "N325". Values with no dot keep their digits as
	 * they are.
	 */
	public String padLeft(int l, String cadena, String c){
		LOGGER.info("Cadena: "+ cadena +" :: indexOf:"+(cadena.indexOf(".")+3) +" :: length:"+cadena.length() );
		// Values with a single decimal digit get a trailing zero
		if(cadena.contains(".") && cadena.indexOf(".")+3>cadena.length()) {
			cadena += "0";
		}			
		String cad = cadena.replace(".", "").replace(",","").replace("-","N");
		int lng = l-cad.length();
		// If the cleaned value is longer than l, lng is negative and substring throws, so values
		// are never cut to fit.
		String result= String.format("%"+l+"s", "").replace(" ", String.valueOf(c)).substring(0, lng)+cad;

		return result;
	}
	/**
	 * Dots and commas are removed before padding, and a value longer than l throws instead of
	 * being cut.
	 */
	public String padRight(int l, String cadena, String c){
		String cad = cadena.replace(".", "").replace(",","");
		int lng = l-cad.length();
		String result= cad+(String.format("%"+l+"s", "").replace(" ", String.valueOf(c)).substring(0, lng));

		return result;
	}



}
