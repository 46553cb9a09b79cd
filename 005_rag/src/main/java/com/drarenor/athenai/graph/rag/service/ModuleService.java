/*
 * Loads a module by code and attaches its entity records, looked up from the module's entity-code
 * string, so callers get the module with its candidate tables in one call. It also lists all
 * entities through the DAO.
 */
package com.drarenor.athenai.graph.rag.service;

import com.drarenor.athenai.graph.rag.dao.ModuleDao;
import com.drarenor.athenai.graph.rag.dao.ModuleEntityDao;
import com.drarenor.athenai.graph.rag.entity.ModuleEntity;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ModuleService {

    @Autowired
    private ModuleDao moduleDao;

    @Autowired
    private ModuleEntityDao moduleEntityDao;

    /**
     * Returns null when no module has that code; otherwise the whole entity-code string is passed
     * to the DAO unsplit.
     */
    public com.drarenor.athenai.graph.rag.entity.Module getModuleByCode(String moduleCode) {
        com.drarenor.athenai.graph.rag.entity.Module module = moduleDao.getModuleByCode(moduleCode);
        if(module != null) {
            String entityCodes = module.getEntitys();
            List<ModuleEntity> moduleEntitys = moduleEntityDao.findEntitysByCode(entityCodes);
            module.setModuleEntitys(moduleEntitys);
        }
        return module;
    }


    public List<ModuleEntity> getAllEntitysWithCase() {
        return moduleEntityDao.findAllEntityWithCase();
    }
}
