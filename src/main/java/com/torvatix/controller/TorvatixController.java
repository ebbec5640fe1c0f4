/*
 * Exposes two JSON POST endpoints that each start a Camunda process instance through the injected
 * RuntimeService and answer with an empty 200 response. The 303 endpoint uses the key
 * "startModelo303" and the 111 endpoint uses "startModelo111", each passed as both the process
 * definition key and the business key.
 */
package com.torvatix.controller;

import com.torvatix.model.RFile;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.ArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.camunda.bpm.engine.RuntimeService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller

public class TorvatixController {

    private static final Logger LOG = Logger.getLogger(TorvatixController.class.getName());

    @Autowired
    private RuntimeService runtimeService;


    /**
     * Spring binds the JSON array in the request body to a list of RFile before this method runs.
     */
    @PostMapping(path = "/torvatix/v1.0/303/startProcess",
            consumes = {"application/json"},
            produces = {"application/json"})
    public @ResponseBody
    ResponseEntity startProcess(@RequestBody ArrayList<RFile> RFile_list) throws InvalidKeyException, IOException {


        // The same text is used as the definition key and the business key, so every instance
        // started here shares one business key.
        runtimeService.createProcessInstanceByKey("startModelo303")
                .businessKey("startModelo303").execute();

        LOG.log(Level.INFO, ResponseEntity.ok().build());
        return ResponseEntity.ok().build();
    }

    @PostMapping(path = "/torvatix/v1.0/111/startProcess",
            consumes = {"application/json"},
            produces = {"application/json"})
    public @ResponseBody
    ResponseEntity startProcess111(@RequestBody ArrayList<RFile> RFile_list) throws InvalidKeyException, IOException {

        // This differs from startProcess only in the key "startModelo111".
        runtimeService.createProcessInstanceByKey("startModelo111")
                .businessKey("startModelo111").execute();

        LOG.log(Level.INFO, ResponseEntity.ok().build());

        return ResponseEntity.ok().build();
    }


}
