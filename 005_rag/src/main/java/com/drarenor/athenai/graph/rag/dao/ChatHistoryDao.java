/*
 * Stores and reads the turns of each chat in a history table through Spring's JdbcTemplate, keyed
 * by chat id and ordered by turn number. getMaxTurn gives the current highest turn for a chat, and
 * getLastHistory and getHistoryList read rows back newest first.
 */
package com.drarenor.athenai.graph.rag.dao;

import com.drarenor.athenai.graph.rag.entity.ChatHistory;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class ChatHistoryDao {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    private static final String TABLE_NAME = "t_chat_history";

    /**
     * Values are bound by position, so the getter order must match the column list: chatid, turn,
     * query, generated_sql, db_data.
     */
    public void insert(ChatHistory chatHistory) {
        String sql = "insert into " + TABLE_NAME + " (chatid, turn, query, generated_sql,db_data) values (?, ?, ?, ?,?)";
        jdbcTemplate.update(sql, chatHistory.getChatid(), chatHistory.getTurn(), chatHistory.getQuery(), chatHistory.getGeneratedSql(),chatHistory.getDbData());
    }

    public ChatHistory getLastHistory(String chatid) {
        String sql = "select * from " + TABLE_NAME + " where chatid = ? order by turn desc limit 1";
        List<ChatHistory> list = jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ChatHistory.class), chatid);

        // Returns null when the chat has no rows, so callers must check for null.
        return list.size() > 0 ? list.get(0) : null;
    }

    public List<ChatHistory> getHistoryList(String chatid) {
        // Returns at most the five highest turns, newest first; an unknown chat id gives an empty
        // list.
        String sql = "select * from " + TABLE_NAME + " where chatid = ? order by turn desc limit 5";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ChatHistory.class), chatid);
    }

    public int getMaxTurn(String chatid) {
        String sql = "select max(turn) from " + TABLE_NAME + " where chatid = ?";
        Integer maxTurn = jdbcTemplate.queryForObject(sql,Integer.class, chatid);
        // max() over no matching rows yields SQL NULL, which is mapped to 0 here, so a chat with
        // no rows reports turn 0.
        return maxTurn != null ? maxTurn : 0;
    }
}
