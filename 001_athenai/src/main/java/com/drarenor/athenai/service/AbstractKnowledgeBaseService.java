/*
 * Keeps knowledge entries in two places, the relational table and the vector store, each
 * identified by agent and code. addKnowledge splits a long prompt into chunks and gives every
 * chunk a fresh vector id. It then removes any existing entry with the same agent and code, both
 * its row and its vectors, sends the chunks to the embedding service and inserts the row. That
 * row's vectorId holds the chunk ids joined by commas, and deleteAgentKnowledge splits it to find
 * the vectors to delete.
 */
package com.drarenor.athenai.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.athenai.component.AiEmbeddingService;
import com.drarenor.athenai.domain.KnowledgeBase;
import com.drarenor.athenai.support.MyTokenTextSplitter;
import com.drarenor.athenai.utils.IdUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

public abstract class AbstractKnowledgeBaseService<M extends BaseMapper<T>, T extends KnowledgeBase> extends AbstractBasicService<M,T> {
    @Autowired
    AiEmbeddingService aiEmbeddingService;

    /**
     * One splitter per service instance, reused by every addKnowledge call.
     */
    MyTokenTextSplitter myTokenTextSplitter=new MyTokenTextSplitter();
    public T findByAgentAndCode(String agent,String code) {
        QueryWrapper<T> wrapper =new QueryWrapper<>();
        wrapper.eq("code", code).eq("agent", agent);
        // selectOne assumes at most one row per agent and code, which addKnowledge keeps by
        // deleting the old row before inserting.
        return baseMapper.selectOne(wrapper);
    }

    @Transactional
    public T addKnowledge(String agent, T knowledge, Map<String,Object> meta){
        // Both asserts run before either store is touched, so a missing code or prompt fails with
        // IllegalArgumentException and changes nothing.
        Assert.notNull(knowledge.getCode(),"table code is null");
        Assert.notNull(knowledge.getPrompt(),"table prompt is null");
        List<String> vectors=new ArrayList<>();

        List<KnowledgeBase> knowledgeBases=new ArrayList<>();

        String content = knowledge.getPrompt();

        /**
         * 如果文本文字较多，进行一次文本拆分
         */
        if(content.length()>MyTokenTextSplitter.chunkSize){
            // Prompts longer than chunkSize characters are split; each chunk becomes its own
            // KnowledgeBase with its own vector id, while a shorter prompt becomes one entry.
            List<String> texts = myTokenTextSplitter.split(content);
            for(String t:texts){
                KnowledgeBase knowledgeBase = tokb(knowledge, t);
                knowledgeBases.add(knowledgeBase);
                vectors.add(knowledgeBase.getVectorId());
            }
        }else{
            KnowledgeBase knowledgeBase = tokb(knowledge, knowledge.getPrompt());
            knowledgeBases.add(knowledgeBase );
            vectors.add(knowledgeBase.getVectorId());
        }
        // With two chunks whose ids are a and b, vectorId becomes "a,b". The later delete, the
        // vector add and the insert all follow in that order, and the database steps share the
        // surrounding transaction.
        knowledge.setVectorId(StringUtils.join(vectors,","));
        // 在添加之前 先删除旧的 相同的知识
        deleteAgentKnowledge(agent,knowledge.getCode());
        //将知识加入向量数据库
        aiEmbeddingService.addKnowledges(agent,knowledgeBases, meta);

        //向业务数据库中添加知识
        baseMapper.insert(knowledge);

        return knowledge;
    }

    /**
     * Returns the number of rows removed, 0 or 1; vectors are deleted only when a row was found
     * and its vectorId is not blank.
     */
    public Integer deleteAgentKnowledge(String agent,String code){
        int deleted=0;
        QueryWrapper<T> wrapper =new QueryWrapper<>();
        wrapper.eq("code", code).eq("agent", agent);
        T infoIndb = baseMapper.selectOne(wrapper);
        if(null!=infoIndb){
            deleted=baseMapper.deleteById(infoIndb.getId());
            if(StringUtils.isNoneBlank(infoIndb.getVectorId())){
                String[] ids = infoIndb.getVectorId().split(",");
                aiEmbeddingService.deleteDocuments(agent, Arrays.asList(ids));
            }
        }

        return deleted;
    }

    /**
     * Copies only code, name and type from the entry and gives the chunk a new random vector id;
     * agent, id and the other fields stay unset.
     */
    public KnowledgeBase tokb(T tableInfo,String text){
        KnowledgeBase base=new KnowledgeBase();
        base.setVectorId(IdUtil.uuid());
        base.setCode(tableInfo.getCode());
        base.setName(tableInfo.getName());
        base.setType(tableInfo.getType());
        base.setPrompt(text);
        return base;
    }
}
