/*
 * Answers GET requests on the root path with a fixed text message, serving as a quick liveness
 * check.
 */
package com.example.scaffold.controller;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RootController {

	@GetMapping("/")
	public String root() {
		return "Spring Boot Scaffold is running!";
	}
}
