/*
 * Flattens conversation history, plain strings, documents and knowledge entries into
 * newline-joined text for prompts. contextQuery places formatted documents into the shared context
 * template. Every formatter returns "" for a null or empty list.
 */
package com.drarenor.athenai.utils;

import com.drarenor.athenai.constant.Prompts;
import com.drarenor.athenai.domain.KnowledgeBase;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.MessageType;
import org.springframework.ai.document.Document;
import org.springframework.util.CollectionUtils;

public class PromptUtil {
    /**
     * Document and knowledge texts are joined with the platform line separator, whereas history
     * and plain messages use "\n".
     */
    private static final Function<List<Document>, String> DOCUMENTS_FORMATTER = documents -> documents.stream()
            .map(Document::getText)
            .collect(Collectors.joining(System.lineSeparator()));
    private static final Function<List<? extends KnowledgeBase>, String> KNOWLEDGES_FORMATTER = documents -> documents.stream()
            .map(KnowledgeBase::getPrompt)
            .collect(Collectors.joining(System.lineSeparator()));

    /**
     * Keeps only user and assistant messages, each as "TYPE: text"; for example system, user "hi"
     * and assistant "hello" give "USER: hi\nASSISTANT: hello".
     */
    public static String formatConversationHistory(List<Message> history) {
        if (CollectionUtils.isEmpty(history)) {
            return "";
        }
        return history.stream()
                .filter(message -> message.getMessageType().equals(MessageType.USER)
                                   || message.getMessageType().equals(MessageType.ASSISTANT))
                .map(message -> "%s: %s".formatted(message.getMessageType(), message.getText()))
                .collect(Collectors.joining("\n"));
    }
    public static String concatMessages(List<String> history) {
        if (CollectionUtils.isEmpty(history)) {
            return "";
        }
        return history.stream()
                .collect(Collectors.joining("\n"));
    }

    public static String formatDocuments(List<Document> documents) {
        if (CollectionUtils.isEmpty(documents)) {
            return "";
        }
        return DOCUMENTS_FORMATTER.apply(documents);
    }
    public static String formatKnowledges(List<? extends KnowledgeBase> documents) {
        if (CollectionUtils.isEmpty(documents)) {
            return "";
        }
        return KNOWLEDGES_FORMATTER.apply(documents);
    }

    /**
     * With no documents the query is returned as is and no template is used. Map.of rejects nulls,
     * so a null query with documents throws NullPointerException.
     */
    public static String contextQuery(String query, List<Document> documents) {
        if (CollectionUtils.isEmpty(documents)) {
            return query;
        }
        String context = formatDocuments(documents);
        Map<String, Object> promptParameters = Map.of("query", query, "context", context);
        return Prompts.CONTEXT_QUERY_PROMPT_TEMPLATE.render(promptParameters);
    }
}
