/*
 * Exposes the assistant's REST API under /api/v1. It offers a chat endpoint that answers through
 * E10ServiceV2, a graph endpoint that runs a freshly built query graph per request, and lookups
 * for roles, domains, modules and available model names. Chat context arrives in the request
 * headers chatid, modulecode and rolecode; rolecode is only printed. E10ServiceV2 keeps a current
 * module code between calls, so chat switches it only when the header differs.
 */
package com.drarenor.athenai.graph.rag.controller;

import com.alibaba.cloud.ai.graph.CompiledGraph;
import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.RunnableConfig;
import com.alibaba.cloud.ai.graph.exception.GraphRunnerException;
import com.alibaba.cloud.ai.graph.exception.GraphStateException;
import com.drarenor.athenai.graph.rag.dao.RoleDao;
import com.drarenor.athenai.graph.rag.entity.Domain;
import com.drarenor.athenai.graph.rag.entity.Module;
import com.drarenor.athenai.graph.rag.entity.Role;
import com.drarenor.athenai.graph.rag.graph.E10QueryCaseGraphFactory;
import com.drarenor.athenai.graph.rag.service.DomainService;
import com.drarenor.athenai.graph.rag.service.E10ServiceReRank;
import com.drarenor.athenai.graph.rag.service.E10ServiceV2;
import com.drarenor.athenai.graph.rag.service.ModuleService;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/v1")
@RestController
public class AssistantController {
    Logger logger = LoggerFactory.getLogger(AssistantController.class);
    @Autowired
    E10ServiceReRank e10ServiceReRank;

    @Autowired
    private E10ServiceV2 e10ServiceV2;

    @Autowired
    private RoleDao roleDao;

    @Autowired
    ModuleService moduleService;
    @Autowired
    DomainService domainService;

    @RequestMapping(path="/chat")
    public String chat(@RequestHeader Map<String, String> headers, @RequestBody String requestBody) {
        String chatid = headers.get("chatid");
        String moduleCode = headers.get("modulecode");
        String roleCode = headers.get("rolecode");
        System.out.println("chatid:" + chatid + " moduleCode:" + moduleCode + " roleCode:" + roleCode);
        // Objects.equals treats two nulls as equal. A missing modulecode header while a module is
        // active calls changeModuleCode(null).
        if (!Objects.equals(e10ServiceV2.getCurrentModuleCode(), moduleCode)) {
            e10ServiceV2.changeModuleCode(moduleCode);
        }
        return e10ServiceV2.query(chatid, requestBody);
    }

    @RequestMapping(path="/chat-graph")
    public String chatGraph(@RequestHeader Map<String, String> headers, @RequestBody String requestBody) {
        String chatid = headers.get("chatid");
        String moduleCode = headers.get("modulecode");
        String roleCode = headers.get("rolecode");
        System.out.println("request params | chatid:" + chatid + " moduleCode:" + moduleCode + " roleCode:" + roleCode + " input:" + requestBody);
        // Map.of rejects null values, so absent headers become empty strings. The body is required
        // by @RequestBody.
        Map<String, Object> params = Map.of("input", requestBody, "chatid", Objects.toString(chatid, ""), "moduleCode", Objects.toString(moduleCode, ""));
        // The thread id is a fixed literal for all requests, and chatid reaches the graph only
        // through params.
        RunnableConfig config = RunnableConfig.builder().threadId("defalut").build();
        CompiledGraph graph = null;
        String result = "";
        try {
            // The graph is compiled anew on each request. A failure to build or run it is logged
            // and rethrown as IllegalStateException.
            graph = E10QueryCaseGraphFactory.build();
            Optional<OverAllState> res = graph.invoke(params, config);
            // An empty Optional makes get() throw NoSuchElementException, which is not caught
            // here. A missing result key yields an empty string.
            result = res.get().value("result", String.class).orElse("");
        } catch (GraphStateException | GraphRunnerException e) {
            logger.error(e.getMessage());
            throw new IllegalStateException(e);
        }
        return result;
    }

    @GetMapping("/getRoles")
    public List<Role> getRoles() {
        return roleDao.findAll();
    }

    @GetMapping("/getDomains")
    public List<Domain> getDomains() {
        return domainService.findAllDomain();
    }

    @GetMapping("/getModulesByDomainCode")
    public List<Module> getModulesByDomainCode(@RequestParam("domainCode") String domainCode) {
        return domainService.getModulesByDomainCode(domainCode);
    }


    @GetMapping("/getModuleByCode")
    public Module getModuleByCode(String moduleCode) {
        return moduleService.getModuleByCode(moduleCode);
    }

    @Getter
    public static class ModelInfo {
        private String model;
        private String desc;
        public ModelInfo(String model, String desc) {
            this.model = model;
            this.desc = desc;
        }
    }
    @RequestMapping(path="/dashscope/getModels")
    public Map<String, Set<ModelInfo>> getModels () {
        // ModelInfo does not override equals or hashCode, so the set keeps both entries by
        // identity. Its iteration order, and thus the order of the JSON array, is unspecified.
        Set<ModelInfo> models = new HashSet<>();
        models.add(new ModelInfo("qwen3-max", "通义千问超大规模语言模型，适合复杂、多步骤任务"));
        models.add(new ModelInfo("qwen3-coder-plus", "通义千问快速版，适合简单任务，响应速度快、成本低"));
        return Map.of("data", models);
    }
}
