/*
 * Static conversions between the application's request and knowledge types and Spring AI types:
 * options, media, messages, prompts, vector documents and search requests, plus extraction of text
 * or a Plan from model output. Single-object converters return null for null input, and list
 * converters return an empty list. Knowledge entries become Documents whose metadata is filled
 * from the entry wherever the caller left a key absent or null.
 */
package com.drarenor.athenai.utils;

import com.alibaba.fastjson2.JSON;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.drarenor.athenai.domain.AiMedia;
import com.drarenor.athenai.domain.AiMessage;
import com.drarenor.athenai.domain.AiOptions;
import com.drarenor.athenai.domain.AiRequest;
import com.drarenor.athenai.domain.AiSearchRequest;
import com.drarenor.athenai.domain.KnowledgeBase;
import com.drarenor.athenai.model.Plan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.messages.AbstractMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.SystemMessage;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.ai.chat.prompt.DefaultChatOptions;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.chat.prompt.PromptTemplate;
import org.springframework.ai.content.Media;
import org.springframework.ai.converter.BeanOutputConverter;
import org.springframework.ai.document.Document;
import org.springframework.ai.vectorstore.SearchRequest;
import org.springframework.ai.vectorstore.filter.FilterExpressionBuilder;
import org.springframework.ai.vectorstore.filter.FilterExpressionTextParser;
import org.springframework.beans.BeanUtils;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.lang.Nullable;

import reactor.core.publisher.Flux;

@Slf4j
public class AiBeanConverter {
    /**
     * Joins document texts with the platform line separator.
     */
    private static final Function<List<Document>, String> DEFAULT_DOCUMENT_FORMATTER = documents -> documents.stream()
            .map(Document::getText)
            .collect(Collectors.joining(System.lineSeparator()));

    /**
     * Unlike getContentFromChatResponse, this extractor has no null checks, so a null response,
     * result or output throws NullPointerException.
     */
    private static Function<ChatResponse, String> contentExtractor = response -> response.getResult().getOutput()
            .getText();

    public static ChatOptions convertChatOptions(AiOptions options) {
        if (options == null) {
            return null;
        }
        DefaultChatOptions defaultOptions = new DefaultChatOptions();
        // copyProperties copies only properties whose names and types match; the rest keep
        // DefaultChatOptions defaults.
        BeanUtils.copyProperties(options, defaultOptions);
        return defaultOptions;
    }

    public static Media convertMedia(AiMedia media) {
        if (media == null) {
            return null;
        }
        return Media.builder()
                .id(media.getId())
                .name(media.getName())
                .mimeType(media.getMimeType())
                .data(media.getData())
                .build();
    }

    public static List<Media> convertMedia(List<AiMedia> media) {
        List<Media> result = new ArrayList<>();
        if (null != media) {
            // A null element in the input list becomes a null entry in the result.
            for (AiMedia m : media) {
                result.add(convertMedia(m));
            }
        }
        return result;
    }

    /**
     * Every message becomes a UserMessage whatever its original role, carrying its media, text and
     * metadata.
     */
    public static Message convertMessage(AiMessage message) {
        if (message == null) {
            return null;
        }

        return UserMessage.builder()
                .media(convertMedia(message.getMedia()))
                .text(message.getText())
                .metadata(message.getMetadata())
                .build();
    }

    public static List<Message> convertMessage(List<AiMessage> messages) {
        List<Message> result = new ArrayList<>();
        if (null != messages) {
            for (AiMessage m : messages) {
                result.add(convertMessage(m));
            }
        }
        return result;
    }

    public static Prompt convertPrompt(AiRequest prompt) {
        if (prompt == null) {
            return null;
        }
        Prompt result = null;
        // Explicit messages win, and system, text and params are then ignored. Otherwise the
        // rendered system text comes first and the rendered user text second, each only when
        // non-empty, so with both empty the prompt holds no messages.
        if (CollectionUtils.isNotEmpty(prompt.getMessages())) {
            result = new Prompt(convertMessage(prompt.getMessages()), convertChatOptions(prompt.getChatOptions()));
        } else {
            List<Message> messages = new ArrayList<>();
            if (StringUtils.isNotEmpty(prompt.getSystem())) {
                SystemMessage systemprompt = new SystemMessage(renderText(prompt.getSystem(), prompt.getParams()));
                messages.add(systemprompt);
            }
            if (StringUtils.isNotEmpty(prompt.getText())) {
                UserMessage userprompt = new UserMessage(renderText(prompt.getText(), prompt.getParams()));
                messages.add(userprompt);

            }
            result = new Prompt(messages, convertChatOptions(prompt.getChatOptions()));
        }
        return result;
    }

    public static Document knowledge2Doc(KnowledgeBase knowledge,
                                         Map<String, Object> meta) {

        // The caller's map is copied so that the defaults and null removal below never change it
        // and one map can serve many entries.
        if (null == meta) {
            meta = new HashMap<>();
        } else {
            meta = new HashMap<>(meta);
        }
        String prompt = knowledge.getPrompt();
        // The text falls back from prompt to description to name; if all three are blank,
        // IllegalArgumentException is thrown.
        if (!org.springframework.util.StringUtils.hasText(prompt)) {
            prompt = knowledge.getDescription();
        }
        if (!org.springframework.util.StringUtils.hasText(prompt)) {
            prompt = knowledge.getName();
        }
        if (!org.springframework.util.StringUtils.hasText(prompt)){
            throw new IllegalArgumentException("prompt is null");
        }
        // Caller-supplied keys take precedence; for example meta {"type":"faq"} keeps faq even
        // when the entry's type differs.
        if (null == meta.get("code")) {
            meta.put("code",knowledge.getCode());
        }
        if (null == meta.get("type")) {
            meta.put("type",knowledge.getType());
        }
        if (null == meta.get("name")) {
            meta.put("name",knowledge.getName());
        }
        if (null == meta.get("category")) {
            meta.put("category",knowledge.getCategory());
        }
        if (null == meta.get("vectorType")) {
            meta.put("vectorType",knowledge.getVectorType());
        }
        // 过了map 删除不必要的空值
        meta.entrySet().removeIf(entry -> entry.getValue() == null);

        // The document id is the entry's vector id, so the same id later deletes this vector.
        return  Document.builder()
                .id(knowledge.getVectorId())
                .text(prompt)
                .metadata(meta)
                .build();
    }

    public static List<Document> knowledge2Doc(List<? extends KnowledgeBase> knowledges, Map<String, Object> param) {
        List<Document> result = new ArrayList<>();

        if (null != knowledges) {
            for (KnowledgeBase knowledge : knowledges) {
                // A missing vector id is filled with a random UUID on the caller's entity itself,
                // so the caller sees the id that was used.
                if (null == knowledge.getVectorId()) {
                    knowledge.setVectorId(UUID.randomUUID().toString());
                }
                // 忽略发生异常的语料
                try {
                    // Entries that fail to convert, such as ones with no usable text, are logged
                    // and skipped, so the result can be shorter than the input.
                    result.add(knowledge2Doc(knowledge, param));
                } catch (Exception e) {
                    log.error("ignore error knowledge:" + JSON.toJSONString(knowledge));
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static String renderText(String text, Map<String, Object> param) {
        String result = text;
        // The template is rendered only when params are non-empty and the text is not blank;
        // otherwise the text comes back unchanged with any placeholders left as they are.
        if (CollectionUtils.isNotEmpty(param)) {

            if (StringUtils.isNotBlank(text)) {
                PromptTemplate promptTemplate = new PromptTemplate(text);
                result = promptTemplate.render(param);
            }
        }
        return result;
    }

    public static String getContentFromChatResponse(@Nullable ChatResponse chatResponse) {
        // Returns null if the response, result, output or text is missing at any step.
        return Optional.ofNullable(chatResponse)
                .map(ChatResponse::getResult)
                .map(Generation::getOutput)
                .map(AbstractMessage::getText)
                .orElse(null);
    }

    public static Flux<String> getContentFromChatResponse(Flux<ChatResponse> responseFlux) {
        if (null == responseFlux) {
            return null;
        }

        // Chunks without text map to "" and are then filtered out, so the flux emits only
        // non-empty fragments.
        return responseFlux.map(r -> {
                    if (r.getResult() != null && r.getResult().getOutput() != null && r.getResult().getOutput().getText() != null) {
                        return r.getResult().getOutput().getText();
                    }
                    return "";
                })
                .filter(org.springframework.util.StringUtils::hasLength);
    }

    public static SearchRequest convertSearchRequest(AiSearchRequest request) {
        if (null == request) {
            return null;
        }
        SearchRequest.Builder builder = SearchRequest.builder();
        if (null != request.getQuery()) {
            builder.query(request.getQuery());
        }
        if (null != request.getFilterExpression()) {
            builder.filterExpression(request.getFilterExpression());
        }
        // A vector type adds an equality filter on vectorType. When a filter string is also given,
        // it is parsed and ANDed with that filter, replacing the one set above; for example
        // "category == 'a'" with type x gives category == 'a' AND vectorType == 'x'.
        if (StringUtils.isNotEmpty(request.getVectorType())) {
            FilterExpressionBuilder b = new FilterExpressionBuilder();
            FilterExpressionBuilder.Op vectorType = b.eq("vectorType", request.getVectorType());
            if (null != request.getFilterExpression()) {
                vectorType = b.and(new FilterExpressionBuilder.Op(new FilterExpressionTextParser().parse(request.getFilterExpression())), vectorType);
            }
            builder.filterExpression(vectorType.build());
        }
        builder.similarityThreshold(request.getSimilarityThreshold());
        builder.topK(request.getTopK());

        return builder.build();

    }

    public static String joinDocuments(List<Document> documents) {
        return DEFAULT_DOCUMENT_FORMATTER.apply(documents);
    }

    public static String chatResponseContent(ChatResponse chatResponse) {
        return contentExtractor.apply(chatResponse);
    }

    public static Plan convertPlan(String text) {
        // BeanOutputConverter parses the model's JSON text into a Plan.
        BeanOutputConverter<Plan> converter = new BeanOutputConverter<>(
                new ParameterizedTypeReference<Plan>() {
                });
        return converter.convert(text);
    }
}
