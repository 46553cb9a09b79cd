/*
 * Maps three GET endpoints under /e10, each of which passes its query parameter unchanged to a
 * different service and returns that service's string. /q goes to E10Service, /qn to
 * E10ServiceNoRag and /qr to E10ServiceReRank.
 */
package com.drarenor.athenai.graph.rag.controller;

import com.drarenor.athenai.graph.rag.service.E10Service;
import com.drarenor.athenai.graph.rag.service.E10ServiceNoRag;
import com.drarenor.athenai.graph.rag.service.E10ServiceReRank;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/e10")
public class E10Controller {

    @Autowired
    E10Service e10Service;

    @Autowired
    E10ServiceNoRag e10ServiceNoRag;

    @Autowired
    E10ServiceReRank e10ServiceReRank;

    @GetMapping("/q")
    public String query(@RequestParam("query") String query) {
        return e10Service.queryFormGraphRag(query);
    }

    @GetMapping("/qn")
    public String queryNoRag(@RequestParam("query") String query) {
        return e10ServiceNoRag.queryFormLLMWithNoRag(query);
    }

    @GetMapping("/qr")
    public String queryWithReRank(@RequestParam("query") String query) {
        return e10ServiceReRank.queryWithReRank(query);
    }
}
