/*
 * Records a conversation's turns under a chatid and reads them back, either as entities or as a
 * numbered Markdown list. add works out the turn number before it inserts, so turns in a chat
 * count up from the stored maximum. The GenerateSqlStatus overload copies a SQL generation result
 * into a history row and then goes through the same numbering.
 */
package com.drarenor.athenai.graph.rag.service;

import com.drarenor.athenai.graph.rag.dao.ChatHistoryDao;
import com.drarenor.athenai.graph.rag.dto.GenerateSqlStatus;
import com.drarenor.athenai.graph.rag.entity.ChatHistory;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ChatHistoryService {

    @Autowired
    private ChatHistoryDao chatHistoryDao;

    public void add(ChatHistory chatHistory) {
        //获取轮数，并+1
        int maxTurn = chatHistoryDao.getMaxTurn(chatHistory.getChatid());
        chatHistory.setTurn(maxTurn + 1);

        //插入
        chatHistoryDao.insert(chatHistory);
    }

    public void add(GenerateSqlStatus status) {
        // Only the chat id, question, SQL and result text are copied; the turn is set by the add
        // call below.
        ChatHistory chatHistory = new ChatHistory();
        chatHistory.setChatid(status.getChatid());
        chatHistory.setQuery(status.getQuery());
        chatHistory.setGeneratedSql(status.getSql());
        chatHistory.setDbData(status.getResultDataString());

        add(chatHistory);
    }

    public ChatHistory getLastHistory(String chatid) {
        return chatHistoryDao.getLastHistory(chatid);
    }

    public List<ChatHistory> getHistoryList(String chatid) {
        return chatHistoryDao.getHistoryList(chatid);
    }

    //获取md列表
    public String getHistoryListMd(String chatid) {
        List<ChatHistory> his = chatHistoryDao.getHistoryList(chatid);

        StringBuffer md = new StringBuffer();

        int i = 1;
        // Each entry looks like "1. <createdAt>", then "- query: …" and "- result: …" lines. An
        // empty history gives an empty string.
        for (ChatHistory h : his) {
            md.append(i++ + ". ").append(h.getCreatedAt()).append("\n")
                    .append("- query: ").append(h.getQuery()).append("\n")
                    .append("- result: ").append(h.getDbData()).append("\n");
        }

        return md.toString();
    }
}
