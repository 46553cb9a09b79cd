/*
 * Serves the web UI under /gr: browsing domains and modules, switching the active module on
 * E10ServiceV2, generating SQL from a question, and running SQL against the E10 database. It also
 * keeps query history and saved question-to-SQL examples. Most endpoints hand their parameters
 * straight to one service, while getModuleByCode, generateSql and getDataFromE10Db wrap results in
 * Msg so the UI gets a uniform envelope.
 */
package com.drarenor.athenai.graph.rag.controller;

import com.drarenor.athenai.graph.rag.dto.GenerateSqlStatus;
import com.drarenor.athenai.graph.rag.dto.Msg;
import com.drarenor.athenai.graph.rag.entity.Domain;
import com.drarenor.athenai.graph.rag.entity.History;
import com.drarenor.athenai.graph.rag.entity.Module;
import com.drarenor.athenai.graph.rag.service.DomainService;
import com.drarenor.athenai.graph.rag.service.E10DbService;
import com.drarenor.athenai.graph.rag.service.E10ServiceV2;
import com.drarenor.athenai.graph.rag.service.HistoryService;
import com.drarenor.athenai.graph.rag.service.ModuleService;
import com.drarenor.athenai.graph.rag.service.SqlExampleService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/gr")
public class UiController {
    Logger logger = LoggerFactory.getLogger(UiController.class);
    @Autowired
    E10ServiceV2 e10ServiceV2;

    @Autowired
    E10DbService e10DbService;

    @Autowired
    HistoryService historyService;

    @Autowired
    DomainService domainService;

    @Autowired
    SqlExampleService sqlExampleService;

    @Autowired
    ModuleService moduleService;

    @GetMapping("/getDomains")
    public List<Domain> getDomains() {
        return domainService.findAllDomain();
    }

    @GetMapping("/getModulesByDomainCode")
    public List<Module> getModulesByDomainCode(@RequestParam("domainCode") String domainCode) {
        logger.info("domainCode:" + domainCode);
        return domainService.getModulesByDomainCode(domainCode);
    }

    @GetMapping("/changeModuleCode")
    public void changeModule(@RequestParam("moduleCode") String moduleCode) {
        logger.info("change new moduleCode:" + moduleCode);
        e10ServiceV2.changeModuleCode(moduleCode);
    }

    @GetMapping("/getModuleByCode")
    public Msg getModuleByCode(String moduleCode) {
        logger.info("get active module moduleCode:" + moduleCode);
        Module m = moduleService.getModuleByCode(moduleCode);
        return Msg.ok(m);
    }

    @GetMapping("/test")
    public String test() {
        return "hello from backend";
    }

    @GetMapping("/generateSql")
    public Msg generateSql(@RequestParam("moduleCode") String moduleCode, @RequestParam("query") String query) {
        System.out.println("moduleCode:" + moduleCode + ", query:" + query);
        // Copies two values from the returned status into a plain map, so the UI receives them
        // under the keys sql and sqlGenerateWays.
        GenerateSqlStatus status = e10ServiceV2.generateSql(moduleCode, query);
        Map<String, Object> data = new HashMap<>();
        data.put("sql", status.getSql());
        data.put("sqlGenerateWays", status.getSqlGenerateWays());
        System.out.println(data);
        return Msg.ok(data);
    }

    @PostMapping("/getDataFromE10Db")
    public Msg getDataFromE10Db(@RequestParam("sql") String sql) {
        System.out.println("sql:" + sql);
        Msg msg = null;
        List<Map<String, Object>> result = null;
        // Any exception, including SQL errors, becomes Msg.error with its message and has its
        // stack trace printed. The endpoint therefore answers normally rather than with an error
        // status.
        try {
            result = e10DbService.query(sql);
            msg = Msg.ok(result);
        } catch (Exception e) {
            msg = Msg.error(e.getMessage());
            e.printStackTrace();
        }

        return msg;
    }

    @GetMapping("/findHistorySql")
    public List<History> findHistorySql() {
        return historyService.findAll();
    }

    @GetMapping("/increaseUsed")
    public void increaseUsed(@RequestParam("id") Long id) {
        historyService.increaseUsed(id);
    }

    @PostMapping("/saveExample")
    public void saveExample(@RequestParam("query") String query, @RequestParam("sql") String sql) {
        System.out.println("query:" + query);
        sqlExampleService.saveSqlExample(query, sql);
    }
}
