/*
 * Before the model call, the advisor reads the conversation id from the request context and may do
 * two things. It may put that conversation's stored messages ahead of the prompt, and it may store
 * the incoming user message. After the call, it may store every generation's output under the id
 * taken from the response context. History is read before the new user message is stored, so a
 * merged prompt never holds its own question twice. The Builder sets all three flags to true, so
 * an advisor built without changes both reads and writes.
 */
package com.drarenor.athenai.advisor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.ai.chat.client.ChatClientRequest;
import org.springframework.ai.chat.client.ChatClientResponse;
import org.springframework.ai.chat.client.advisor.api.Advisor;
import org.springframework.ai.chat.client.advisor.api.AdvisorChain;
import org.springframework.ai.chat.client.advisor.api.BaseAdvisor;
import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.MessageType;
import org.springframework.ai.chat.model.Generation;

/**
 * A chat memory advisor whose three halves can be turned off one by one: logBefore stores the
 * user message before the call, logAfter stores the answer after it, userHis puts the stored
 * history into the prompt. Several steps of one conversation can so share one memory.
 */
public class HalfMessageChatMemoryAdvisor implements BaseAdvisor {

    /**
     * Keyed by conversation id: advisors built over the same ChatMemory object see each other's
     * writes, which is how separate steps share one history.
     */
    private final ChatMemory chatMemory;

    private final boolean logBefore;

    private final boolean logAfter;

    private final boolean userHis;

    private HalfMessageChatMemoryAdvisor(Builder builder) {
        this.chatMemory = builder.chatMemory;
        this.logBefore = builder.logBefore;
        this.logAfter = builder.logAfter;
        this.userHis = builder.userHis;
    }

    public static Builder builder(ChatMemory chatMemory) {
        return new Builder(chatMemory);
    }

    /**
     * Any non-null value is turned into a string, so a context value of 42 and one of "42" address
     * the same conversation. A missing key falls back to ChatMemory.DEFAULT_CONVERSATION_ID.
     */
    private String conversationId(Map<String, Object> context) {
        Object id = context.get(ChatMemory.CONVERSATION_ID);
        return id == null ? ChatMemory.DEFAULT_CONVERSATION_ID : id.toString();
    }

    @Override
    public ChatClientRequest before(ChatClientRequest request, AdvisorChain advisorChain) {
        String conversationId = conversationId(request.context());
        ChatClientRequest result = request;
        if (userHis) {
            // Copied into a new list so the reordering below never touches the list the memory
            // returned. Stored history comes first, then the current prompt's instructions.
            List<Message> messages = new ArrayList<>(chatMemory.get(conversationId));
            messages.addAll(request.prompt().getInstructions());
            // the system message stays first
            messages.stream().filter(m -> m.getMessageType() == MessageType.SYSTEM).findFirst().ifPresent(system -> {
                // Only the first system message found is moved. For example, [user1, assistant1,
                // system, user2] becomes [system, user1, assistant1, user2].
                messages.remove(system);
                messages.add(0, system);
            });
            // When userHis is off, this is skipped and the original request object is returned
            // unchanged.
            result = request.mutate().prompt(request.prompt().mutate().messages(messages).build()).build();
        }
        if (logBefore) {
            // Stores the request's own user message rather than the merged list, so history pulled
            // in above is never written back a second time.
            chatMemory.add(conversationId, request.prompt().getUserMessage());
        }
        return result;
    }

    @Override
    public ChatClientResponse after(ChatClientResponse response, AdvisorChain advisorChain) {
        // A response whose chatResponse is null stores nothing instead of failing.
        if (logAfter && response.chatResponse() != null) {
            // Each Generation adds its output message. With two candidate generations, both
            // assistant messages are appended, in result order.
            List<Message> answers = response.chatResponse().getResults().stream()
                    .map(Generation::getOutput).map(Message.class::cast).toList();
            chatMemory.add(conversationId(response.context()), answers);
        }
        return response;
    }

    @Override
    public int getOrder() {
        return Advisor.DEFAULT_CHAT_MEMORY_PRECEDENCE_ORDER;
    }

    public static class Builder {

        private final ChatMemory chatMemory;

        /**
         * Each flag defaults to true; a step switches off only the halves it must not perform.
         */
        private boolean logBefore = true;

        private boolean logAfter = true;

        private boolean userHis = true;

        private Builder(ChatMemory chatMemory) {
            this.chatMemory = chatMemory;
        }

        public Builder logBefore(boolean logBefore) {
            this.logBefore = logBefore;
            return this;
        }

        public Builder logAfter(boolean logAfter) {
            this.logAfter = logAfter;
            return this;
        }

        public Builder userHis(boolean userHis) {
            this.userHis = userHis;
            return this;
        }

        public HalfMessageChatMemoryAdvisor build() {
            return new HalfMessageChatMemoryAdvisor(this);
        }
    }
}
