/*
 * Stores per-agent table descriptions (TableInfo rows) in the database and indexes their prompt
 * text as "table" knowledge entries in the embedding store. addTable chooses the text to index,
 * which is the caller's summary when non-empty and otherwise the row's own prompt. It builds one
 * KnowledgeBase with a fresh vector id per chunk and records the ids comma-joined on the row. It
 * then removes any row with the same code and agent, together with that row's vectors, before
 * adding the new knowledge and saving. addTableSummary first condenses an oversized prompt into
 * keywords through the LLM; the lookups delegate straight to the mapper.
 */
package com.drarenor.athenai.nl2sql.service;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarenor.athenai.component.AiEmbeddingService;
import com.drarenor.athenai.component.PromptAsistant;
import com.drarenor.athenai.domain.KnowledgeBase;
import com.drarenor.athenai.nl2sql.constant.PromptConstant;
import com.drarenor.athenai.nl2sql.entity.TableInfo;
import com.drarenor.athenai.nl2sql.mapper.TableInfoMapper;
import com.drarenor.athenai.support.MyTokenTextSplitter;
import com.drarenor.athenai.utils.IdUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.transformer.splitter.TokenTextSplitter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Slf4j
@Service
public class TableInfoService extends ServiceImpl<TableInfoMapper, TableInfo> {
    @Autowired
    AiEmbeddingService aiEmbeddingService;
    @Autowired
    PromptAsistant promptAsistant;
    /**
     * One splitter instance, created here rather than injected, is shared by every call to
     * addTable.
     */
    MyTokenTextSplitter myTokenTextSplitter = new MyTokenTextSplitter();


    public List<String> findCodeByAgent(String agent) {
        return baseMapper.findCodeByAgent(agent);
    }

    public List<TableInfo> findByCodes(List<String> codes, String agent) {
        return baseMapper.findByCodes(codes, agent);
    }

    public TableInfo findByCode(String code, String agent) {
        return baseMapper.findByCode(code, agent);
    }

    public Integer deleteByCode(String code, String agent) {
        return baseMapper.deleteByCode(code, agent);
    }

    /**
     * 以关键字方式增加表结构，用于单独处理table prompt很大的情况
     * @param agent
     * @param tableInfo
     * @return
     */
    @Transactional
    public TableInfo addTableSummary(String agent, TableInfo tableInfo) {
        Assert.notNull(tableInfo.getCode(), "table code is null");
        Assert.notNull(tableInfo.getPrompt(), "table prompt is null");
        String content = tableInfo.getPrompt();
        // The prompt's character count is compared with the splitter's chunkSize constant. Only a
        // longer prompt is condensed, and the summary travels as the separate prompt argument, so
        // tableInfo.prompt still keeps and saves the full original text.
        if (content.length() > MyTokenTextSplitter.chunkSize) {
            content = text2keywords(content);
        }
        return addTable(agent, tableInfo, content);
    }

    /**
     * 添加数据表
     *
     * @param agent
     * @param tableInfo
     * @param prompt 参数保留，用于摘要内容，不直接使用tableInfo.prompt
     * @return
     */
    @Transactional
    public TableInfo addTable(String agent, TableInfo tableInfo, String prompt) {
        Assert.notNull(tableInfo.getCode(), "table code is null");
        Assert.notNull(tableInfo.getPrompt(), "table prompt is null");
        tableInfo.setAgent(agent);
        List<String> vectors = new ArrayList<>();
        List<KnowledgeBase> knowledgeBases = new ArrayList<>();
        String content = tableInfo.getPrompt();
        // A null or empty prompt argument falls back to tableInfo.prompt, so addTable(agent, info,
        // null) indexes the stored prompt unchanged.
        if(StringUtils.isNotEmpty(prompt)) {
            // 如果表结构的prompt太大，需外部处理后传进内存
            content = prompt;
        }
        // Text above chunkSize is split and each chunk becomes its own entry; for example, three
        // chunks give three entries and a vectorId of the form "id1,id2,id3".
        if (content.length() > MyTokenTextSplitter.chunkSize) {
            // tabaleInfo.prompt虽然允许存储大一点，但如果没有外部提炼摘要，还是分块处理
            List<String> texts = myTokenTextSplitter.split(content);
            //分片处理
            for (String t : texts) {
                KnowledgeBase knowledgeBase = tokb(tableInfo, t);
                knowledgeBases.add(knowledgeBase);
                vectors.add(knowledgeBase.getVectorId());
            }
        } else {
            KnowledgeBase knowledgeBase = tokb(tableInfo, content);
            knowledgeBases.add(knowledgeBase);
            vectors.add(knowledgeBase.getVectorId());
        }
        // This joined string is split on "," again when the row is replaced, which is how the old
        // vectors are found for deletion.
        tableInfo.setVectorId(StringUtils.join(vectors, ","));

        // The match is by code within the same agent. Deleting the old row and its vectors first
        // means re-adding a table leaves a single row and only the new chunks in the embedding
        // store.
        TableInfo infoIndb = baseMapper.findByCode(tableInfo.getCode(), agent);
        // 删除已经存在的表记录及其向量数据
        if (null != infoIndb) {
            baseMapper.deleteById(infoIndb.getId());
            if (StringUtils.isNoneBlank(infoIndb.getVectorId())) {
                String[] ids = infoIndb.getVectorId().split(",");
                aiEmbeddingService.deleteDocuments(agent, Arrays.asList(ids));
            }
        }
        // The knowledge is added before the row is saved, so the saved vectorId lists exactly the
        // entries just added.
        aiEmbeddingService.addKnowledge(agent, knowledgeBases);
        save(tableInfo);
        return tableInfo;
    }

    /**
     * 将大段文本的表结构，提炼为关键字摘要
     * @param query
     * @return
     */
    public String text2keywords(String query) {
        // The text is bound to the "question" variable of the keyword-extraction prompt template,
        // and the LLM's reply is returned as the summary.
        return promptAsistant.process(PromptConstant.nl2sql_table2Keyword(), Map.of("question", query));
    }
    public static void main(String[] args) {
        TokenTextSplitter.builder().withChunkSize(8000).withMaxNumChunks(10000).withKeepSeparator(true).build();
    }

    /**
     * Each call mints a new UUID vector id. Chunks of one table share its code and name and differ
     * only in text and id.
     */
    private static KnowledgeBase tokb(TableInfo tableInfo, String text) {
        KnowledgeBase base = new KnowledgeBase();
        base.setVectorId(IdUtil.uuid());
        base.setCode(tableInfo.getCode());
        base.setName(tableInfo.getName());
        base.setPrompt(text);
        base.setType("table");
        return base;
    }
}
