/*
 * Reads module rows, either all the modules of a business domain or a single module by its code,
 * and maps every column into Module beans by name.
 */
package com.drarenor.athenai.graph.rag.dao;

import com.drarenor.athenai.graph.rag.entity.Module;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class ModuleDao {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    public List<Module> getModulesByDomainCode(String domainCode) {
        String sql = """
                select
                t0.*
                from  t_e10_module t0
                where t0.domain_code = ? and entity_count>0
                """;
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(Module.class), domainCode);
    }

    public Module getModuleByCode(String moduleCode) {
        String sql = """
                select
                t0.*
                from  t_e10_module t0
                where t0.module_code = ?
                """;
        List<Module> modules = jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(Module.class), moduleCode);
        // Returns the first row if several share the code, and null when none match.
        return modules.size() > 0 ? modules.get(0) : null;
    }
}
