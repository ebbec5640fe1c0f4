package com.torvatix;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

/**
 * Runs the whole application on a random port. Processes are driven over /engine-rest as users
 * do: start, complete the first task with the files, read the results back.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class TorvatixBase {

	@Autowired
	protected TestRestTemplate rest;

	protected final DataFormatter formatter = new DataFormatter();

	/** Starts a process through /engine-rest and returns its instance id. */
	protected String iniciar(String key) {
		Map<?, ?> instance = rest.postForObject("/engine-rest/process-definition/key/" + key + "/start", Map.of(), Map.class);
		return (String) instance.get("id");
	}

	/** Completes the instance's waiting task with the given variables and checks where it waits next. */
	protected void completar(String instanceId, Map<String, Object> variables, String siguienteTarea) {
		assertThat(enviar(instanceId, variables).getStatusCodeValue()).isEqualTo(204);
		List<?> tasks = rest.getForObject("/engine-rest/task?processInstanceId=" + instanceId, List.class);
		assertThat(((Map<?, ?>) tasks.get(0)).get("taskDefinitionKey")).isEqualTo(siguienteTarea);
	}

	/** Posts the completion of the instance's waiting task with the given variables. */
	protected ResponseEntity<String> enviar(String instanceId, Map<String, Object> variables) {
		Map<String, Object> typed = new HashMap<>();
		variables.forEach((name, value) -> typed.put(name, value instanceof byte[]
				? Map.of("type", "Bytes", "value", Base64.getEncoder().encodeToString((byte[]) value))
				: Map.of("type", value instanceof Integer ? "Integer" : "String", "value", value)));
		List<?> tasks = rest.getForObject("/engine-rest/task?processInstanceId=" + instanceId, List.class);
		String taskId = (String) ((Map<?, ?>) tasks.get(0)).get("id");
		return rest.postForEntity("/engine-rest/task/" + taskId + "/complete", Map.of("variables", typed), String.class);
	}

	protected byte[] descargar(String instanceId, String variable) {
		return rest.getForObject("/engine-rest/process-instance/" + instanceId + "/variables/" + variable + "/data", byte[].class);
	}

	protected Object variable(String instanceId, String variable) {
		return rest.getForObject("/engine-rest/process-instance/" + instanceId + "/variables/" + variable, Map.class).get("value");
	}

	/** The text file among txt0 to txt(count-1) that has that name. */
	protected String texto(String instanceId, int count, String nombre) {
		for (int i = 0; i < count; i++) {
			Map<?, ?> info = (Map<?, ?>) rest.getForObject("/engine-rest/process-instance/" + instanceId + "/variables/txt" + i, Map.class).get("valueInfo");
			if (nombre.equals(info.get("filename"))) {
				return new String(descargar(instanceId, "txt" + i));
			}
		}
		return null;
	}

	protected Workbook libro(byte[] bytes) throws IOException {
		return new XSSFWorkbook(new ByteArrayInputStream(bytes));
	}

	/** Writes the values into row index of the sheet: Strings as text, Numbers as numbers, null as a blank cell. */
	protected static Row fila(Sheet sheet, int index, Object... values) {
		Row row = sheet.createRow(index);
		for (int col = 0; col < values.length; col++) {
			if (values[col] instanceof Number) {
				row.createCell(col).setCellValue(((Number) values[col]).doubleValue());
			} else if (values[col] != null) {
				row.createCell(col).setCellValue((String) values[col]);
			}
		}
		return row;
	}

	/** A sheet whose rows 0 to filas-1 hold blank cells 0 to columnas-1, as a filled-in template does. */
	protected static Sheet plantilla(Workbook workbook, String nombre, int filas, int columnas) {
		Sheet sheet = workbook.createSheet(nombre);
		for (int row = 0; row < filas; row++) {
			Row fila = sheet.createRow(row);
			for (int col = 0; col < columnas; col++) {
				fila.createCell(col);
			}
		}
		return sheet;
	}

	/** Sets a template cell: a String starting with "=" as a formula, other Strings as text, Numbers as numbers. */
	protected static void poner(Sheet sheet, int row, int col, Object value) {
		if (value instanceof Number) {
			sheet.getRow(row).getCell(col).setCellValue(((Number) value).doubleValue());
		} else if (((String) value).startsWith("=")) {
			sheet.getRow(row).getCell(col).setCellFormula(((String) value).substring(1));
		} else {
			sheet.getRow(row).getCell(col).setCellValue((String) value);
		}
	}

	protected static byte[] bytes(Workbook workbook) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		workbook.write(out);
		return out.toByteArray();
	}

	protected String celda(Sheet sheet, int row, int col) {
		return sheet.getRow(row) == null ? "" : formatter.formatCellValue(sheet.getRow(row).getCell(col));
	}

}
