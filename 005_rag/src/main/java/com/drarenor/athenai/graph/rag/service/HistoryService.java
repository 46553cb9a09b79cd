/*
 * Delegates to HistoryDao to list every stored question-and-SQL history row and to call its
 * increaseUsed for a given row id.
 */
package com.drarenor.athenai.graph.rag.service;

import com.drarenor.athenai.graph.rag.dao.HistoryDao;
import com.drarenor.athenai.graph.rag.entity.History;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HistoryService {

    @Autowired
    private HistoryDao historyDao;

    public List<History> findAll() {
        return historyDao.findAll();
    }

    public void increaseUsed(Long id) {
        historyDao.increaseUsed(id);
    }

}
