/*
 * Camunda delegate, registered as the bean "processFiles111", that fills a control workbook with
 * figures for model 111 and hands the results back as process variables. It reads the counted
 * DOCUMENT_/NAME_ books and DOCUMENTSUMS_/NAMESUMS_ sums files, plus one control and one personnel
 * document. Each book and its matching sums file go through GenerateFileService to give a
 * processed workbook and box totals. Those totals, with personnel totals for the company and
 * month, are written into the company's sheet of the shared control workbook. Only after every
 * book is done is the control saved as documento0, one text per book built from that filled
 * control as txt<i>, and each processed book as lf<i>.
 */
package com.torvatix.delegate;

import com.torvatix.entities.EmpresasCatalog;
import com.torvatix.model.RFiles;
import com.torvatix.model.Totales;
import com.torvatix.repositories.EmpresasCatalogRepository;
import com.torvatix.services.GenerateFileService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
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

@Service("processFiles111")
public class ProcessFiles111Delegate implements JavaDelegate {

    private final static Logger LOGGER = LoggerFactory.getLogger(ProcessFiles111Delegate.class);

    /**
     * Builds the sums, processed books, personnel totals, numeric cell values and texts used
     * below.
     */
    @Autowired GenerateFileService fileService;
    /**
     * Looked up by company code to get the getNif value that getPersonal needs.
     */
    @Autowired EmpresasCatalogRepository empresasCatalog;

    @Override
    public void execute(DelegateExecution execution) throws Exception {

        // procesados, procesados_name and lf_name get one entry per book that processes without a
        // caught exception, so index i refers to the same book in all three.
        ArrayList<XSSFWorkbook> procesados = new ArrayList<XSSFWorkbook>();
        ArrayList<String> procesados_name= new ArrayList<String>();

        Totales totales;
        totales = new Totales();

        HashMap<String, String> validation = new HashMap<String, String>();

        InputStream stream;

        HashMap<String, byte[]> lf = new HashMap<String, byte[]>();
        HashMap<String, byte[]> sumas  = new HashMap<String, byte[]>();
        ArrayList<byte[]> controles = new ArrayList<>();
        String controles_name = "";
        ArrayList<byte[]> personal = new ArrayList<>();
        ArrayList<String> lf_name= new ArrayList<String>();
        HashMap<String, String> lf_nombres = new HashMap<String, String>();
        String personal_name = "";


        DataFormatter formatter = new DataFormatter();

        String empresa = "";

        FileValue typedFileValue;

        Workbook control = null;
        ByteArrayOutputStream bos;

        // Both counts must be set; a missing one is null, and unboxing it in the loop condition
        // throws NullPointerException.
        Integer ind =  (Integer) execution.getVariable("INDEX");
        Integer ind_sums =  (Integer) execution.getVariable("INDEXSUMS");


        LOGGER.info("Extrayendo libros de facturas: " + ind);


        LOGGER.info("Extrayendo archivos de sumas: " + ind_sums);

        for (int fi=0; fi<ind; fi++) {
            byte[] byteArrInStrm = (byte[]) execution.getVariable("DOCUMENT_"+fi);
            String file_name = execution.getVariable("NAME_"+fi).toString();
            LOGGER.info("file_name:"+file_name);
            // The key runs from the first underscore, included, up to the last dot. For example,
            // "LF_1T_2021_EMP.xlsx" gives "_1T_2021_EMP". A later file with the same key replaces
            // the earlier one, and so does its name.
            lf.put(file_name.substring(file_name.indexOf("_"), file_name.lastIndexOf(".")), byteArrInStrm);
            lf_nombres.put(file_name.substring(file_name.indexOf("_"), file_name.lastIndexOf(".")), file_name);
        }

        for (int fi=0; fi<ind_sums; fi++){
            byte[] byteArrInStrm = (byte[]) execution.getVariable("DOCUMENTSUMS_"+fi);
            String file_name = execution.getVariable("NAMESUMS_"+fi).toString();
            LOGGER.info("file_name:"+file_name);
            // The key is cut the same way as for the books, so a sums file pairs with the book of
            // equal key; a book without one gets null from sumas.get.
            sumas.put(file_name.substring(file_name.indexOf("_"), file_name.lastIndexOf(".")), byteArrInStrm);
        }

        /************ SOLO ES UN DOCUMENTO DE CADA************/
        byte[] byteArrInStrm = (byte[]) execution.getVariable("DOCUMENTCTRL_0");
        String file_name = execution.getVariable("NAMECTRL_0").toString();

        // controles and personal hold a single element each, and only index 0 is read later.
        controles.add(byteArrInStrm);
        controles_name = file_name;


        byte[] byteArrInStrmP = (byte[]) execution.getVariable("DOCUMENTPERSONAL_0");
        String file_nameP = execution.getVariable("NAMEPERSONAL_0").toString();

        personal.add(byteArrInStrmP);
        personal_name = file_nameP;

        // One control workbook is shared by all books, so the values for every book and company
        // build up in it before it is saved once.
        control = WorkbookFactory.create(new ByteArrayInputStream(controles.get(0)));

        // HashMap iteration order is unspecified, so lf<i> and txt<i> follow the map's order
        // rather than the DOCUMENT_ index.
        for(Map.Entry<String, byte[]> entry : lf.entrySet()) {
            String key = entry.getKey();
            // Holds the values for one book, keyed by box code plus model suffix; a new map for
            // each book keeps values from leaking between books.
            HashMap<String, String> casillas = new HashMap<String, String>();

            byte[] value = entry.getValue();
            try {

                RFiles rfiles = new RFiles();

                validation = fileService.getSums(sumas.get(key), key);

                rfiles = fileService.generateFile111(value, key, validation);

                totales = rfiles.getTotales();

                casillas.putAll(totales.getTotales());

                // Takes the text after the key's last underscore, so "_1T_2021_EMP" gives "EMP".
                empresa = key.substring(key.lastIndexOf("_")+1,key.length());               //Extraer la empresa

                int total_sheets_control = control.getNumberOfSheets();
                LOGGER.info("Sheet: "+empresa);

                for (int sheet=0; sheet<total_sheets_control; sheet++) {

                    // This is a substring test, so every sheet whose name contains the company
                    // code is filled, not only an exact match.
                    if (control.getSheetName(sheet).contains(empresa)) {     //Verificar que la empresa exista dentro de la plantilla

                        //LOCALIZAR HOJA
                        Sheet empresa_sheet = control.getSheetAt(sheet);
                        int total_rows_empresa = empresa_sheet.getLastRowNum();

                        LOGGER.info("Rows a procesar:" + total_rows_empresa);

                        Integer mes=0;
                        //EXTRAER MEs de la referencia del modelo
                        if (key.substring(1, 3).contains("T")) {
                            // A "T" in the period selects the one-digit form. "_1T_..." gives 1,
                            // and "_03_..." gives 3.
                            mes = Integer.parseInt(key.substring(1, 2));       //Extraer el mes
                        }else{
                            mes = Integer.parseInt(key.substring(1, 3));       //Extraer el mes
                        }
                        LOGGER.info("Mes: "+mes);

                        // An empty result makes get(0) throw IndexOutOfBoundsException, which none
                        // of the catches below handle, so it ends execute.
                        List<EmpresasCatalog> nif_empresa = empresasCatalog.findByempresa(empresa);
                        totales = fileService.getPersonal(personal.get(0), nif_empresa.get(0).getNif(),mes);

                        // putAll replaces equal keys, so a personnel total overrides a book total
                        // with the same key.
                        casillas.putAll(totales.getTotales());

                        // These three values drive a pass over the rows. modelo is the suffix
                        // added to each box code, orden numbers the successive 216 blocks, and sap
                        // turns on the SAP section.
                        String modelo = "111";
                        String sap= "0";
                        int orden = 1;

                        // Starts at row index 7, the eighth row, and skips rows that do not exist.
                        for (int row = 7; row < total_rows_empresa; row++) {

                            if(empresa_sheet.getRow(row)!=null){

                                    // In the SAP section each row's first-column label is looked
                                    // up in validation and written, or blanked when absent. A
                                    // "Total" row moves row to the limit, so the loop ends once
                                    // that row's later checks finish.
                                    if(sap.equals("1")){
                                        if (formatter.formatCellValue(empresa_sheet.getRow(row).getCell(0)).contains("Total")){
                                            row=total_rows_empresa;
                                        }else {

                                            String val_s = validation.get(formatter.formatCellValue(empresa_sheet.getRow(row).getCell(0)));

                                            // The month picks the column: month 1 writes index 2,
                                            // column C, and month 12 writes index 13.
                                            Cell cell2Update = empresa_sheet.getRow(row).getCell(mes+1, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);

                                            if (val_s==null){
                                                cell2Update.setCellValue("");
                                            }else{
                                                cell2Update.setCellValue(fileService.getDouble(val_s));
                                            }

                                        }

                                    }

                                // A first-column label containing "216" switches keys to the 216
                                // block, giving "2161" while orden is 1.
                                if(formatter.formatCellValue(empresa_sheet.getRow(row).getCell(0)).contains("216")){
                                    modelo = "216"+orden;
                                }




                                LOGGER.info("EVALUANDO:" + formatter.formatCellValue(empresa_sheet.getRow(row).getCell(1)));


                                        // The key is the second-column code plus modelo. Code "01"
                                        // gives "01111" before any 216 block and "012161" in the
                                        // first one.
                                        if (casillas.get(formatter.formatCellValue(empresa_sheet.getRow(row).getCell(1)) + modelo) != null) {
                                            LOGGER.info("El valor a iserntar es:"+ casillas.get(formatter.formatCellValue(empresa_sheet.getRow(row).getCell(1)) + modelo));
                                            Cell cell2Update = empresa_sheet.getRow(row).getCell(mes+1, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                                            cell2Update.setCellValue(fileService.getDouble(casillas.get(formatter.formatCellValue(empresa_sheet.getRow(row).getCell(1)) + modelo)));
                                        }



                                    // Box "03" closes a 216 block, so the next block's codes use
                                    // "2162".
                                    if(modelo.contains("216")&&formatter.formatCellValue(empresa_sheet.getRow(row).getCell(1)).equals("03")){
                                        orden++;
                                        modelo = "216"+orden;
                                    }

                                    // The SAP test runs after the row is handled, so the section
                                    // starts with the following row.
                                    if (formatter.formatCellValue(empresa_sheet.getRow(row).getCell(2)).contains("SAP")){
                                        sap = "1";
                                    }
                                }
                            }
                    }
                }
                // Values were set without formula evaluation, so Excel is told to recalculate when
                // the file is opened.
                control.setForceFormulaRecalculation(true);
                procesados.add(rfiles.getRfiles());        //Libro de trabajo con los datos procesados

                procesados_name.add("Mod. "+rfiles.getModelo()+key);
                lf_name.add(lf_nombres.get(key));
            } catch (EncryptedDocumentException e) {
                LOGGER.error(key + ": " + e.getMessage());
            } catch (InvalidFormatException e) {
                LOGGER.error(key + ": " + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                LOGGER.error(e.getMessage());
            }


        }

        //Guardar Control
        bos = new ByteArrayOutputStream();
        try {
            // Closing a ByteArrayOutputStream has no effect, so toByteArray below still returns
            // the written bytes.
            control.write(bos);
        } finally {
            bos.close();
        }
        byte[] bytes = bos.toByteArray();

        InputStream stream1 = new ByteArrayInputStream(bytes);

        // The filled control keeps the file name it arrived with.
        FileValue typedFileValue1 = Variables.fileValue(controles_name)
                .file(stream1)
                .mimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                .create();

        LOGGER.info("Inyectando archivo de control procesado...");
        execution.setVariable("documento0", typedFileValue1);

        //Guardar TXT
        bos = new ByteArrayOutputStream();
        String namestxt = "";

        for (int fi=0; fi<lf_name.size(); fi++) {

            // The company is the text between the last underscore and the last dot:
            // "LF_1T_2021_EMP.xlsx" gives "EMP".
            String empr =lf_name.get(fi).substring(lf_name.get(fi).lastIndexOf("_")+1,lf_name.get(fi).lastIndexOf("."));

            LOGGER.info("Mes: "+ lf_name.get(fi).substring(lf_name.get(fi).indexOf("_")+1,lf_name.get(fi).indexOf("_")+3));
            // The period is the two characters after the first underscore, "1T" for the same name.
            String m =  lf_name.get(fi).substring(lf_name.get(fi).indexOf("_")+1,lf_name.get(fi).indexOf("_")+3);
            // For "LF_1T_2021_EMP.xlsx", subperiodo is "1T_2021_EMP.xlsx" and periodo_txt is
            // "2021".
            String subperiodo = lf_name.get(fi).substring(lf_name.get(fi).indexOf("_")+1,lf_name.get(fi).length());
            String periodo_txt = subperiodo.substring(subperiodo.indexOf("_")+1,subperiodo.lastIndexOf("_"));
            // The text is named after its own book's key, as procesados_name names the books.
            String nombre_txt = "Mod. 111"+lf_name.get(fi).substring(lf_name.get(fi).indexOf("_"),lf_name.get(fi).lastIndexOf("."));

            //Generar archivo TXT

            String cadena = fileService.generateTxt111(control, empr, m, periodo_txt);
            // The text is stored as UTF-8 bytes, matching the encoding declared on the file value.
            byte[] b = cadena.getBytes(StandardCharsets.UTF_8);

            LOGGER.info("Archivos: "+lf_name.get(fi)+" -> cadena: " + cadena);

            stream = new ByteArrayInputStream(b);

            // For "LF_1T_2021_EMP.xlsx" the file is named "Mod. 111_1T_2021_EMP.txt".
            typedFileValue = Variables.fileValue(nombre_txt+".txt")
                    .file(stream)
                    .mimeType("application/text")
                    .encoding("UTF-8")
                    .create();

            // One txt<i> variable is created per processed book, in the order of lf<i>.
            execution.setVariable("txt" + fi, typedFileValue);
            namestxt+=lf_name.get(fi)+"|";
            LOGGER.info("Inyectando txt procesados: " + nombre_txt);



        }

        bos = new ByteArrayOutputStream();
        String names = "";

        // Because procesados, procesados_name and lf_name fill together, lf<i> and txt<i> refer to
        // the same book.
        for (int i=0;i<procesados.size();i++) {

            bos = new ByteArrayOutputStream();
            try {
                procesados.get(i).write(bos);
            } finally {
                bos.close();
            }
            bytes = bos.toByteArray();

            stream = new ByteArrayInputStream(bytes);

            // The name is "Mod. ", then the getModelo text, the key and "_PROCESADO.xlsx".
            typedFileValue = Variables.fileValue(procesados_name.get(i)+"_PROCESADO.xlsx")
                    .file(stream)
                    .mimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                    .create();

            execution.setVariable("lf" + i, typedFileValue);
            names+=procesados_name.get(i)+"|";
            LOGGER.info("Inyectando archivos procesados: " + procesados_name.get(i));

        }

        // The names are joined with a "|" after each one, trailing one included, as in "A|B|".
        execution.setVariable("lf_name", names);

        // count equals the number of lf<i> variables and of txt<i> variables set above.
        execution.setVariable("count", procesados.size());
    }


}
