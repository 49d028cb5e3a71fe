/*
 * Serves GET /echo/{word}: logs the path variable at info level and returns the same string
 * unchanged as the response body, so a request for /echo/hi answers with the text hi.
 */
package io.norveno.example.web.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * A service's controller: HttpLogAspect matches io.norveno.*.*.controller.
 */
@RestController
public class EchoController {

    private static final Logger log = LoggerFactory.getLogger(EchoController.class);

    @GetMapping("/echo/{word}")
    public String echo(@PathVariable String word) {
        log.info("echo called with {}", word);
        return word;
    }
}
