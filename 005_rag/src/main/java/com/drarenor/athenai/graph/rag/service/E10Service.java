/*
 * Builds a schema knowledge base, then uses it to turn natural-language questions into SQL Server
 * SELECT statements. Building empties the vector table and the whole Neo4j graph. It then reads a
 * classpath file of JSON table descriptions separated by '=//=//=' lines, storing one embedded
 * document per table plus chunked 'db' documents that list every table, and writing Table and
 * Column nodes linked by HAS_COLUMN and LOGICAL_FK edges. Querying asks the chat model for
 * rephrasings, asks it which tables in the 'db' summary apply, fetches those tables' text and the
 * foreign-key paths between them, asks the model for SQL and runs it through E10DbService. The
 * query path only reads both stores, so it relies on an earlier build.
 */
package com.drarenor.athenai.graph.rag.service;

import com.drarenor.athenai.graph.rag.utils.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.neo4j.driver.Driver;
import org.neo4j.driver.Result;
import org.neo4j.driver.Session;
import org.neo4j.driver.SessionConfig;
import org.neo4j.driver.types.Node;
import org.neo4j.driver.types.Path;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.document.Document;
import org.springframework.ai.vectorstore.SearchRequest;
import org.springframework.ai.vectorstore.VectorStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class E10Service {
    @Autowired
    private Driver driver;

    /**
     * Holds two kinds of documents: one per table (metadata type 'table', key = table name) and
     * the chunked all-tables summary (type 'db', key 'db').
     */
    @Autowired
    @Qualifier("openAiPgVectorStore")
    private VectorStore vectorStore;

    /**
     * Used in this class only to truncate the vector table before a rebuild.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    ChatModel openAiChatModel;

    /**
     * Runs the model-generated SQL; any exception it throws becomes text in the returned answer.
     */
    @Autowired
    E10DbService e10DbService;


    /**
     * Both stores are cleared before reading, so a JSON error partway through the file leaves only
     * the tables saved before it. An IOException from reading is rethrown unchecked.
     */
    public void buildGraphRag(String fileClassPath) {
        // 1.讀取JSON文本,按子串\n=//=//=\n进行分割,
        cleanPgVectorStore();
        cleanNeo4j();

        try {
            readAndSaveE10File(fileClassPath);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }


    }


    public String queryFormGraphRag(String query) {
        System.out.println("用户问题（query）: " + query);
        // Step 1.查询填充改写
        JSONArray explainQuery = explainUserQuery(query);

        // Step 2． 问题实体识别（识别涉及的数据表）
        Map<String, String> keyTables = queryTable(explainQuery.toString());
        // The map's keys drive both the Neo4j lookup and the prompt schema, so a table missed at
        // this step is absent from both.
        System.out.println("第一步： rag中关系比较近的表：\n" + keyTables.keySet() + "\n");
        // Joins the embedded table texts into one bracketed, comma-separated string for the SQL
        // prompt.
        String tableMeta = keyTables.values().toString();
        // Step 3. 表关系补全（临时/固定表）
        String colRelation = queryTableGraphFromNeo4j(keyTables.keySet());
        System.out.println("第二步： neo4j中的外键关联：\n" + colRelation + "\n");


        // Step Final. 大模型生成最终SQL
        String sql = askLLM4SQL(tableMeta, colRelation, query, explainQuery.toString());
        System.out.println("最终生成的SQL：\n" + sql + "\n");
        // 执行 sql
        String result = "";
        // A failing SQL statement doesn't propagate. Failures in the model calls, or an unparsable
        // rephrasing reply, do propagate.
        try {
            List<Map<String, Object>> data = e10DbService.query(sql);
            result = "SQL查询结果如下：\n" + data.toString();
        } catch (Exception e) {

            // Only the message is kept; the returned text still shows the SQL above it.
            result = "SQL执行异常: " + e.getMessage();
        }

        System.out.println(result);

        StringBuffer resultString = new StringBuffer()
                .append("sql：\n").append(sql).append("\n")
                .append(result).append("\n");

        return resultString.toString();

    }

    /**
     * Reads the resource line by line. A line whose trimmed text is '=//=//=' ends a block, blank
     * lines are dropped, and other lines keep their original indentation. Each block must be one
     * complete JSON object. Example: lines A, '=//=//=', '', B yield block A inside the loop and
     * block B after it.
     */
    private void readAndSaveE10File(String fileClassPath) throws IOException {
        // 使用ClassPathResource来加载classpath根目录下的文件
        ClassPathResource resource = new ClassPathResource(fileClassPath);
        StringBuilder currentBlock = new StringBuilder();
        // Collects 'name[description],' for each parsed table. It is saved once at the end as the
        // 'db' documents that getDbMeta reads back.
        StringBuffer allTableMeta = new StringBuffer("数据库中所有数据表描述：");

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // Used only for the progress numbers printed after each block.
            int i = 0;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                // 遇到分隔符：处理当前块并重置
                if ("=//=//=".equals(trimmed)) {
                    // A separator at the top of the file, or two separators in a row, gives an
                    // empty block, which is skipped here.
                    if (currentBlock.length() > 0) {
                        parseTableString(currentBlock.toString(), allTableMeta);
                        System.out.print(i++ + " "); // 已处理条目序号以空格分隔
                        currentBlock.setLength(0); // 重置块
                    }
                    continue;
                }

                // 非空行：追加到当前块
                if (!trimmed.isEmpty()) {
                    currentBlock.append(line).append("\n");
                }
            }

            // 处理最后一个块（文件末尾可能没有分割符）
            if (currentBlock.length() > 0) {
                // Handles a block after the final separator, which the loop never flushes.
                System.out.println("last one:");
                parseTableString(currentBlock.toString(), allTableMeta);

            }

            // 保存数据库中所有表的概要信息
            saveDbMeta(allTableMeta.toString());

        } catch (JSONException e) {
            // A parse error stops the build before saveDbMeta runs, so no 'db' summary is stored.
            throw new RuntimeException(e);
        }
    }

    /**
     * Requires 'tableName'; a missing 'description' becomes an empty string. Example:
     * {tableName:'T1', description:'Orders'} appends 'T1[Orders],' to the shared summary before
     * the table is saved to both stores.
     */
    private void parseTableString(String tableString, StringBuffer allTableMeta)
            throws JSONException {

        JSONObject tableJson = new JSONObject(tableString);
        String tableName = tableJson.getString("tableName");
        // Get description safely with default value
        String tableDescription = tableJson.has("description") ?
                tableJson.getString("description") : "";
        allTableMeta.append(tableName).append("[").append(tableDescription).append("],");
        // 保存表和字段信息
        saveTableMeta(tableJson);

    }


    /**
     * Each chunk returned by StringUtil.splitStringWithOverlap (called with 5000 and 100) becomes
     * a document tagged key 'db', type 'db'. That tag is the filter getDbMeta searches with.
     */
    private void saveDbMeta(String dbMeta) {
        List<Document> docs = new ArrayList<>();
        List<String> chunks = StringUtil.splitStringWithOverlap(dbMeta, 5000, 100);
        for (String chunk : chunks){
            Document document = new Document(chunk, Map.of("key", "db", "type", "db"));
            docs.add(document);
        }

        vectorStore.add(docs);

    }

    /**
     * The vector document is written before the graph nodes, so a Neo4j failure leaves the table
     * embedded but missing from the graph.
     */
    private void saveTableMeta(JSONObject tableJson) {
        // 1.PG-Vector 的表数据embeding
        savePgVector(tableJson);
        // 2.neo4j保存表-字段图
        saveNeo4j(tableJson);

    }


    private void savePgVectorDbMeta(String tableMeta) {
        List<Document> docs = new ArrayList<>();
    }


    /**
     * Builds one text per table: a header line, then one '- name[meaning]' line per column,
     * skipping columns whose name starts with 'UDF'. 'fieldMeaning' wins over 'description' when
     * both exist. Example: {name:'ID', description:'key', fieldMeaning:'order id'} gives '-
     * ID[order id]'.
     */
    private void savePgVector(JSONObject table) {
        List<Document> docs = new ArrayList<>();
        StringBuilder embedingContent = new StringBuilder();
        try {
            String tableName = table.getString("tableName");
            String description = table.has("description") ?
                    table.getString("description") : "";
            embedingContent.append("表：").append(tableName).append("[").append(description).append("]\n")
                    .append("字段：\n");

            JSONArray columns = table.getJSONArray("columns");
            for (int i = 0; i < columns.length(); i++) {
                JSONObject c = columns.getJSONObject(i);
                String cName = c.getString("name");
                if (cName.startsWith("UDF")){
                    continue;
                }
                // Get description safely with default value
                String cDescription = c.has("description") ?
                        c.getString("description") : "";
                cDescription = c.has("fieldMeaning") ?
                        c.getString("fieldMeaning") : cDescription;

                embedingContent.append("- ").append(cName).append("[").append(cDescription).append("]\n");
            }


            String content = embedingContent.toString();
            // Longer texts keep only their first 6000 characters, so late columns of a wide table
            // can be missing from the schema text that queryTable hands to the prompt.
            if (content.length() > 6000){
                content = content.substring(0, 6000);
            }
            // queryTable filters on exactly these two metadata entries.
            Document document = new Document(content, Map.of("key", tableName, "type", "table"));

            docs.add(document);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        System.out.println("embedingContent: " + embedingContent.toString());
        vectorStore.add(docs);

    }


    /**
     * Writes a Table node, then for each column a Column node keyed by tableName and name and a
     * HAS_COLUMN edge. When the column has a 'logicalFk' object, which must hold tableName,
     * columnName and comment, it also writes a LOGICAL_FK edge to the target column.
     */
    private void saveNeo4j(JSONObject table) {
        //处理表记录
        try {
            String tableName = table.getString("tableName");
            String description = table.has("description") ?
                    table.getString("description") : "";

            // CREATE makes a new node each call, so a tableName appearing twice in the file gives
            // two Table nodes. The HAS_COLUMN MATCH then links each column to both.
            String cypher = "CREATE (t:Table {name: $tableName, description: $talbeDesc})";
            Map<String, Object> params = Map.of("tableName", tableName, "talbeDesc", description);

            exeNeo4j(cypher, params);

            //处理表的列记录
            JSONArray columns = table.getJSONArray("columns");

            for (int j = 0; j < columns.length(); j++) {
                //保存表中的所有字段
                String columnName = columns.getJSONObject(j).getString("name");
                // Only 'description' goes into the graph; 'fieldMeaning' reaches the vector text
                // alone.
                String columnDesc =  columns.getJSONObject(j).has("description") ?
                        columns.getJSONObject(j).getString("description") : "";
                // MERGE: a foreign key of a table read earlier may have made this column already
                String colCypher = "MERGE (c:Column {tableName:$tableName, name: $columnName}) SET c.description = $columnDesc";

                exeNeo4j(colCypher, Map.of("tableName", tableName, "columnName", columnName, "columnDesc", columnDesc));

                //保存表与字段间的关系
                String relCypher = """
                        MATCH (t:Table {name: $tableName}), (c:Column {name: $columnName,tableName:$tableName}) \
                        CREATE (t)-[:HAS_COLUMN]->(c)""";

                exeNeo4j(relCypher, Map.of("tableName", tableName, "columnName", columnName));
                //保存表与另一个表的关联关系


                JSONObject logicalFk = columns.getJSONObject(j).optJSONObject("logicalFk");
                // The target column is MERGEd, so a key may point at a table read later or never
                // read; only a Column node is made for it.
                if (logicalFk != null) {
                    //关联的目标表字段
                    String targetTableName = logicalFk.getString("tableName");
                    String targetColumnName = logicalFk.getString("columnName");
                    String fkComment = logicalFk.getString("comment");
                    String fkCypher = """
                            MATCH (c1:Column {name: $columnName, tableName:$tableName})
                            MERGE (c2:Column {name: $targetColumnName, tableName:$targetTableName})
                            CREATE (c1)-[r:LOGICAL_FK {
                                type:'fk',
                                comment: $fkComment,
                                last_updated: timestamp()
                            }]->(c2)
                            """;

                    Map<String, Object> paramsMap = Map.of("columnName", columnName, "tableName", tableName, "targetColumnName", targetColumnName, "targetTableName", targetTableName, "fkComment", fkComment);
                    System.out.println(fkCypher);
                    exeNeo4j(fkCypher, paramsMap);
                }

            }


        } catch (JSONException e) {
            throw new RuntimeException(e);
        }


    }


    /**
     * Table names are inlined as quoted literals, e.g. {A, B} gives ['A','B'] in Set order; an
     * empty set gives [] and an empty result. From each start Table it follows up to 30 hops in
     * either direction to nodes with no outgoing edge. A path is described once per LOGICAL_FK
     * edge it holds, so a path with two such edges is listed twice.
     */
    private String queryTableGraphFromNeo4j(Set<String> tableNames) {
        StringBuilder relationPromptResult = new StringBuilder();

        String tables = tableNames.stream()
                .map(s -> "'" + s + "'")
                .collect(Collectors.joining(",", "[", "]"));
        System.out.println(tables);

        String cypher =  """
                MATCH (start:Table)
                WHERE start.name IN %s

                MATCH path = (start)-[*1..30]-(end)
                WHERE NOT (end)-->()
                RETURN
                    path as p

                """.formatted(tables);
        System.out.println(cypher);

        try (Session session = driver.session(SessionConfig.forDatabase("neo4j"))) {

            Result result = session.run(cypher);
            while (result.hasNext()) {
                org.neo4j.driver.Record record = result.next();
                Path path = record.get("p").asPath();
                path.relationships().forEach(relationship -> {
                    if ("LOGICAL_FK".equals(relationship.type())) {
                        relationPromptResult.append(describePath(path)).append("\n");
                    }
                });
            }
        }

        return relationPromptResult.toString();
    }


    /**
     * Lists only Column nodes as 'table.column' joined by '-->', and the final substring drops the
     * trailing arrow. Example: Table T, column T.A, column U.B gives 'T.A-->U.B'. It is called
     * only for paths with a LOGICAL_FK edge, whose ends are Column nodes, so the string is never
     * empty when cut.
     */
    private String describePath(Path path) {
        Iterable<Node> nodes = path.nodes();
        String prompt = "";
        for (Node n : nodes) {
            Iterable<String> labels = n.labels();
            for (String label : labels) {
                if (label.equals("Column")) {
                    prompt += n.get("tableName").asString() + "." + n.get("name").asString() + "-->";
                }

            }

        }
        prompt = prompt.substring(0, prompt.length() - 3);
        return prompt;
    }


    /**
     * Empties the table with one SQL statement instead of deleting documents through the
     * VectorStore API.
     */
    private void cleanPgVectorStore() {
        String cleanSql = "TRUNCATE TABLE vector_store_openapi_2";
        jdbcTemplate.execute(cleanSql);
    }

    /**
     * Asks the model which tables the question involves, then runs a top-5 similarity search for
     * each name, restricted by filter to that table's document. The prompt asks for quoted names
     * like 'table1', and each piece is appended to the filter unchanged, so those quotes form the
     * literal, e.g. key=='T1'. Hits are keyed by table name, so repeats collapse to one entry.
     */
    public Map<String, String> queryTable(String query) {
        // 在保存的数据库表信息(db表)中，匹配问题相关表
        List<String> tables = askLLM4Entity(getDbMeta(), query); // 调用大模型判断问题相关表名
        List<Document> allMaybeTables = new ArrayList<>();
        for (String t : tables) {
            String filter = "type == 'table' && key==" + t;
            // 方案1～2. 基于pgvector的table描述做相似性匹配，查询相关表
            List<Document> maybeTables = vectorStore.similaritySearch(SearchRequest.builder()
                    .query(t).topK(5)
                    .filterExpression(filter)
                    .build());
            allMaybeTables.addAll(maybeTables);
        }
        Map<String, String> keyTables = new HashMap<>();
        for (Document document : allMaybeTables) {
            // A document without a key lands under the empty string.
            String key = document.getMetadata().getOrDefault("key", "").toString();
            String content = document.getText();
            keyTables.put(key, content);
        }

        return keyTables;

    }

    /**
     * The filter alone decides which documents qualify; the query text '[' only orders them. At
     * most 20 'db' chunks are read and joined in returned order, so later chunks of a very long
     * summary are dropped.
     */
    private String getDbMeta() {
        List<Document> result =  vectorStore.similaritySearch(
                SearchRequest.builder()
                        .query("[")
                        .filterExpression("type == 'db'")
                        .topK(20)
                        .build()
        );
        StringBuffer allTables = new StringBuffer();
        for (Document document : result) {
            allTables.append(document.getText());
        }
        return allTables.toString();
    }

    /**
     * The prompt fixes the dialect to SQL Server, asks for SELECT only and plain SQL without code
     * fences. The reply text is returned as is, and queryFormGraphRag runs it directly.
     */
    private String askLLM4SQL(String tableMeta,  String colRelation, String query, String explainQuery) {
        String prompt = """
                 你是一个 SQL 专家，请根据以下 Schema 和用户问题生成SQL 查询, 数据库：SQLServer。
                 禁止 DML，只生成 SELECT。
                 表名和字段名按照提供的数据表结构来，不要联想。

                 【数据表结构】
                 %s

                 【字段关联关系】
                 %s

                 【用户问题】
                 %s

                 【相关扩写问题】
                 %s

                 【生成规则】
                 -  DISTINCT 不要和 * 组合使用
                 - 'Y.生效'  转换成 'Y'
                 - 'N.失效'  转换成 'N'

                 【输出】
                 请只返回纯SQL语句，不要包含任何额外的格式、注释或代码块标记，不要```sql 和 ```。
                 例子： select * from table;
                """.formatted(tableMeta, colRelation, query,explainQuery);

        System.out.println(" 生成的大模型提示词 prompt：" +  prompt + "\n");
        return openAiChatModel.call(new Prompt(prompt)).getResult().getOutput().getText();
    }



    /**
     * Splits the reply on ',' without trimming. Example: "'A', 'B'" gives "'A'" and " 'B'", the
     * second with a leading space. An empty reply gives one empty name.
     */
    private List<String> askLLM4Entity(String dbMeta, String query) {
        String prompt = """
                你是一个数据分析专家，善于在ERP领域分析用户输入和数据库表之间的关系。
                数据表描述包含 表名[表描述]： 如： ABTABAC_MAPPING_D[账簿间科目映射关系单身]

                【数据库表】
                %s

                【用户问题】
                %s

                【要求】
                分析用户问题涉及到哪些数据库中的表？只输出表名，以','分割，不要包含其他信息。示例：

                'table1','table2'

                """.formatted(dbMeta, query);
        String result = openAiChatModel.call(new Prompt(prompt)).getResult().getOutput().getText();

        return Arrays.asList(result.split(","));
    }

    /**
     * Few-shot prompt asking for 2-3 rephrasings as a JSON array. A reply that doesn't parse as an
     * array aborts the whole query, and the array's text is reused for table detection and in the
     * SQL prompt.
     */
    public JSONArray explainUserQuery(String query) {
        String prompt = """
                将下述问题扩展为多个不同表述的问题，以便更全面地理解用户意图。生成2-3个不同的问题变体，保持原始问题的核心意图，但使用不同的表达方式或角度。直接以JSON数组形式输出，不要添加任何解释。

                示例如下：
                【原始问题】
                查询2024年8月在北京，一级标签为"未成单"的人数。
                【扩展问题】
                ["查询2024年8月在北京，一级标签为"未成单"的人数。", "统计2024年8月北京地区标记为"未成单"的客户数量。", "2024年8月北京一级标签"未成单"的数据统计是多少？"]

                【原始问题】
                山东省济南市各车型（牵引车、载货车、自卸车、搅拌车）销量占比的月趋势
                【扩展问题】
                ["山东省济南市各车型（牵引车、载货车、自卸车、搅拌车）销量占比的月趋势", "济南市不同类型车辆（包括牵引车、载货车、自卸车、搅拌车）的月度销售比例变化", "按月份统计山东济南地区牵引车、载货车、自卸车和搅拌车的销售占比趋势"]

                【原始问题】
                查询销售额超过1000万的客户及其对应的销售代表
                【扩展问题】
                ["查询销售额超过1000万的客户及其对应的销售代表", "找出成交金额大于1000万的客户和负责他们的销售人员", "哪些客户的销售总额超过1000万，以及谁是他们的销售代表？"]

                【原始问题】
                %s
                【扩展问题】
                """.formatted(query);
        String result = openAiChatModel.call(new Prompt(prompt)).getResult().getOutput().getText();
        System.out.println(result);
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(result);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return jsonArray;

    }

    /**
     * Deletes every relationship first, then every node, leaving the 'neo4j' database empty before
     * a rebuild.
     */
    private void cleanNeo4j() {
        String cleanRelation = "MATCH ()-[r]-() DELETE r";
        exeNeo4j(cleanRelation, null);

        String cypher = "MATCH (n) DETACH DELETE n";
        exeNeo4j(cypher, null);
    }

    /**
     * Each call opens its own session on the 'neo4j' database, so the statements of one table
     * don't share a transaction, and a failure midway keeps the earlier writes.
     */
    private void exeNeo4j(String cypher, Map<String, Object> params) {
        try (Session session = driver.session(SessionConfig.forDatabase("neo4j"))) {
            session.run(cypher, params);
        }
    }


}
