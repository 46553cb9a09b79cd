/*
 * Answers a natural-language question with retrieved SQL examples. The chat model first expands
 * the question into variants, and each variant plus the original is searched in the pgvector
 * example store. The merged hits are shown to the model, which picks the best match by index. If
 * it picks one, the table list comes from that example's "tables" metadata; otherwise the model
 * picks tables from the whole database metadata. The coder client then writes SQL from the
 * question, table metadata, variants and chosen example, and the SQL is run. The result is
 * returned as Markdown.
 */
package com.drarenor.athenai.graph.rag.service;

import com.drarenor.athenai.graph.rag.dao.TableMetaDao;
import com.drarenor.athenai.graph.rag.entity.TableMeta;
import com.drarenor.athenai.graph.rag.utils.PromptUtil;
import com.drarenor.athenai.graph.rag.utils.TablePrinter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.document.Document;
import org.springframework.ai.vectorstore.SearchRequest;
import org.springframework.ai.vectorstore.pgvector.PgVectorStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class E10ServiceReRank {
    
    @Autowired
    @Qualifier("openAiChatClient")
    ChatClient openAiChatClient;

    @Autowired
    @Qualifier("coderChatClient")
    ChatClient coderChatClient;

    @Autowired
    @Qualifier("sqlExamplePgVectorStore")
    PgVectorStore pgVectorStore;

    @Autowired
    TableMetaDao tableMetaDao;
    
    @Autowired
    E10DbService e10DbService;

    
    /**
     * Steps must run in this order: the expanded list is reused both for retrieval and for SQL
     * generation, and the re-rank choice decides where the table metadata comes from.
     */
    public String queryWithReRank(String query){

        // 将 query 扩展
        StringBuffer resultString = new StringBuffer();
        List<String> queryList = explainQuery(query);
        System.out.println(queryList);

        // 从 PG VECTOR 中比对 query 信息
        queryList.add(query);
        Map<String, Document> docMap = queryArgs(queryList);
        System.out.println(" 合并后的文档数： " + docMap.size() + " " + docMap.keySet());
        
        // 把检索到的 doc 扔给 llm，让 llm 选择最匹配的 doc 如果没有匹配的 doc，llm 会返回 -1
        Document reRankDoc = askLLM4ReRank(query, docMap);

        // 获取表元数据，如果存在 refs 的 doc，则从 doc 中获取表信息，否则通过数据库 meta 和用户问题查询表元数据
        String tableMeta = "";
        // A null document means nothing was retrieved or the model answered with a negative index.
        if(reRankDoc != null){
            // 如果能 refs 表，先截取表数组
            System.out.println(" 从 arg 中获取表信息");
            tableMeta = getTableMetaFromArg(reRankDoc);
        }else{
            tableMeta = askLLM4TableMeta(query);
        }

        // 根据 表元数据 生成 SQL
        String sql = generateSQL(query, tableMeta, queryList, reRankDoc);
        System.out.println("sql:\n" + sql + "\n");       

        // 通过 sql 在 e10 中查询
        List<Map<String, Object>> e10Result = new ArrayList<>();
        String printResult = "";
        // Execution or printing errors are shown as the exception message in the Markdown result
        // instead of a table.
        try{
            e10Result = e10DbService.query(sql);
            printResult = TablePrinter.printMarkdownTable(e10Result);
        }catch(Exception e){
            printResult = e.getMessage();
        }
        System.out.println("打印结果：\n" + printResult + "\n");

        resultString.append("### sql：\n").append("```sql\n")
                    .append(sql).append("\n")
                    .append("```\n")
                    .append("\n\n")
                    .append("### 结果：\n")
                    .append(printResult)
                    .append("\n\n");
        return  resultString.toString();        
    }

    /**
     * The model's trimmed reply must be a JSON array of strings, e.g. ["monthly sales","sales by
     * month"]. Any other text throws a RuntimeException that aborts the whole request.
     */
    public List<String> explainQuery(String query){

        String explainQueryPrompt = PromptUtil.expandQuery(query);
        System.out.println(explainQueryPrompt);
        String explainQuery = openAiChatClient.prompt(explainQueryPrompt).call().content().trim();
        System.out.println(explainQuery);

        ObjectMapper mapper = new ObjectMapper();
        List<String> extendQueryList = null;
        try {
            extendQueryList = mapper.readValue(explainQuery, new TypeReference<List<String>>() {});
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }

        return extendQueryList;
    }

    private Map<String, Document> queryArgs(List<String> queryList) {

        // Each query returns at most 3 documents with similarity of at least 0.5, so four queries
        // give up to 12 hits before deduplication. Because the stream is parallel, which duplicate
        // is kept and the map's iteration order are not fixed.
        return queryList.parallelStream()
                .flatMap(q -> {
                    // 每个 query 单独检索
                    List<Document> documents = pgVectorStore.similaritySearch(
                            SearchRequest.builder()
                                         .query(q)
                                         .topK(3)
                                         .similarityThreshold(0.5)
                                         .build()
                    );
                    System.out.println("docs for query '" + q + "': " + documents.size());
                    return documents.stream();
                })
                .collect(Collectors.toMap(
                        // key = 根据文本内容做去重
                        d -> getKey(d.getText()),
                        // value = Document对象
                        d -> d,
                        // 冲突处理：取第一个
                        (oldV, newV) -> oldV,
                        // 用并发安全的Map
                        ConcurrentHashMap::new
                ));
    }

    /**
     * Fallback used when no example was chosen; the model picks tables from the full database
     * metadata.
     */
    private String askLLM4TableMeta(String query){

        String dbMeta = tableMetaDao.getDbMeta();

        String prompt = PromptUtil.askForTables(query, dbMeta);
        String result = openAiChatClient.prompt(prompt).call().content().trim();
        String[] tables = result.split(",");

        return getTableMeta(tables);
    }

    /**
     * The chosen document must carry a "tables" metadata entry whose string form is a
     * comma-separated list of table names.
     */
    private String getTableMetaFromArg(Document doc){

        // 将 tables metadata 用逗号分割成字符串数组
        String tableStr = doc.getMetadata().get("tables").toString();
        System.out.println("从 rag 中获取表信息：" + tableStr);
        String[] tables = tableStr.split(",");

        return getTableMeta(tables);
    }

    /**
     * Names are looked up exactly as split, and unknown names are dropped, so the result may be
     * empty.
     */
    private String getTableMeta(String[] tables){

        StringBuffer tableMetas = new StringBuffer();
        for(String table : tables){
            TableMeta tableMeta = tableMetaDao.getTableMetaByName(table);
            if(tableMeta != null){
                tableMetas.append(tableMeta.getMetastr()).append("\n");
            }
        }

        System.out.println("表信息tableMeatas：" + tableMetas );
        return tableMetas.toString();
    }

    /**
     * Documents are numbered from 0 in the map's iteration order. The first integer in the reply
     * is taken: "文档2" selects the third document, while "-1" or a reply with no digits returns
     * null.
     */
    private Document askLLM4ReRank(String query, Map<String, Document> docs) {

        List<Document> docsList = new ArrayList<>(docs.values());

        StringBuffer promptString = new StringBuffer();
        int i = 0;
        for(Document doc: docsList){
            promptString.append("文档" + (i++) + ": ").append(doc.getText()).append("\n\n\n\n");
        }

        String prompt = PromptUtil.askForReRank(query, promptString.toString());
        System.out.println(prompt);

        String resultIndex = openAiChatClient.prompt(prompt).call().content().trim();
        System.out.println("rerank index: " + resultIndex);

        Matcher number = Pattern.compile("-?\\d+").matcher(resultIndex);
        int picked = number.find() ? Integer.parseInt(number.group()) : -1;
        int index = 0;
        // An empty map returns null regardless of the reply.
        if(docsList.size() == 0 || picked < 0)
            return null;
        else if(picked < docsList.size()){
            index = picked;
        }

        return docsList.get(index);
    }

    private String generateSQL(String query, String tableMeta, List<String> queryList, Document reRankDoc){
        
        // Without a chosen document the content and example arguments are empty strings. Otherwise
        // the document needs both "content" and "example" metadata entries. The variants are
        // passed in List.toString form, e.g. "[a, b, original]".
        String askForSQLPrompt = PromptUtil.askForSqlWithExample(query, tableMeta, queryList.toString(), reRankDoc==null?"":reRankDoc.getMetadata().get("content").toString(),reRankDoc==null?"":reRankDoc.getMetadata().get("example").toString());
        System.out.println("\n" + askForSQLPrompt + "\n");

        return coderChatClient.prompt(askForSQLPrompt).call().content().trim();
    }

    // 取前50个字符作为 key
    private String getKey(String text) {
        // Texts shorter than 50 characters are used whole. Two documents whose first 50 characters
        // match count as duplicates.
        return text.substring(0, Math.min(50, text.length()));
    }


}
