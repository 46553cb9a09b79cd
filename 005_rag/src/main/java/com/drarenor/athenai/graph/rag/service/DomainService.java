/*
 * Read-only lookups of all domains and of the modules under a domain code, each passed straight to
 * its DAO.
 */
package com.drarenor.athenai.graph.rag.service;

import com.drarenor.athenai.graph.rag.dao.DomainDao;
import com.drarenor.athenai.graph.rag.dao.ModuleDao;
import com.drarenor.athenai.graph.rag.entity.Domain;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DomainService {
    @Autowired
    private DomainDao domainDao;
    @Autowired
    private ModuleDao moduleDao;

    public List<Domain> findAllDomain() {
        return domainDao.findAll();
    }

    /**
     * The type is written out in full because the simple name Module would otherwise resolve to
     * java.lang.Module.
     */
    public List<com.drarenor.athenai.graph.rag.entity.Module> getModulesByDomainCode(String domainCode) {
        return moduleDao.getModulesByDomainCode(domainCode);
    }
}
