package com.drarenor.athenai.graph.rag.dto;

import lombok.Data;

/**
 * An answer to the UI: code 0 with data, or code 1 with an error message.
 */
@Data
public class Msg {

    private int code;
    private String message;
    private Object data;

    /**
     * code stays at its default 0, which callers read as success.
     */
    public static Msg ok(Object data) {
        Msg msg = new Msg();
        msg.setMessage("ok");
        msg.setData(data);
        return msg;
    }

    public static Msg error(String message) {
        // data stays null on error.
        Msg msg = new Msg();
        msg.setCode(1);
        msg.setMessage(message);
        return msg;
    }
}
