/*
 * Checks, for models 303 and 111, that posting a JSON body to the startProcess endpoint answers
 * 200 and leaves exactly one new instance, whose business key equals its definition key, waiting
 * at the cargarArchivos task.
 */
package com.torvatix;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.stream.Collectors;

import org.camunda.bpm.engine.RuntimeService;
import org.camunda.bpm.engine.TaskService;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

class TorvatixControllerTest extends TorvatixBase {

	@Autowired
	RuntimeService runtimeService;

	@Autowired
	TaskService taskService;

	@ParameterizedTest
	@ValueSource(strings = { "303", "111" })
	void startProcessDejaUnaInstanciaNuevaEnSuPrimeraTarea(String modelo) {
		String key = "startModelo" + modelo;
		List<String> antes = instancias(key);
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);

		assertThat(rest.postForEntity("/torvatix/v1.0/" + modelo + "/startProcess", new HttpEntity<>("[{}]", headers), String.class)
				.getStatusCodeValue()).isEqualTo(200);

		List<String> nuevas = instancias(key);
		nuevas.removeAll(antes);
		assertThat(nuevas).hasSize(1);
		// singleResult throws if the instance has more than one task and gives null if it has
		// none, which fails the test.
		assertThat(taskService.createTaskQuery().processInstanceId(nuevas.get(0)).singleResult().getTaskDefinitionKey())
				.isEqualTo("cargarArchivos");
	}

	private List<String> instancias(String key) {
		// Filtering on the business key as well counts only instances started the way the endpoint
		// starts them.
		return runtimeService.createProcessInstanceQuery().processDefinitionKey(key).processInstanceBusinessKey(key).list()
				.stream().map(i -> i.getId()).collect(Collectors.toList());
	}

}
