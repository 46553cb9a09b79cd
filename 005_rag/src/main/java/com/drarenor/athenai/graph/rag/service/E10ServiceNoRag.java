/*
 * Answers a natural-language question about the e10 database without any vector retrieval. The
 * chat model is called twice: first it picks likely table names from the whole database metadata,
 * then it writes SQL from the metadata of just those tables. The SQL is run through E10DbService.
 * The method returns the SQL together with either the printed result rows or the execution error
 * message.
 */
package com.drarenor.athenai.graph.rag.service;

import com.drarenor.athenai.graph.rag.dao.TableMetaDao;
import com.drarenor.athenai.graph.rag.entity.TableMeta;
import com.drarenor.athenai.graph.rag.utils.PromptUtil;
import com.drarenor.athenai.graph.rag.utils.TablePrinter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.openai.OpenAiChatModel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class E10ServiceNoRag {

    @Autowired
    TableMetaDao tableMetaDao;
    
    @Autowired
    OpenAiChatModel openAiChatModel;

    @Autowired
    E10DbService e10DbService;

    
    /**
     * Only SQL execution and printing are guarded, so an exception from the chat model or the
     * metadata DAO propagates to the caller. The returned text always starts with the generated
     * SQL, even when execution fails.
     */
    public String queryFormLLMWithNoRag(String query){

        System.out.println("用户问题（query）: " + query);

        String tableMeta = queryTableMeta(query);
        System.out.println("LLM提示，关系比较近的表META：\n" + tableMeta + "\n");

        String sql = askLLM4SQL(tableMeta, query);
        System.out.println("最终生成的SQL：\n" + sql + "\n");


        // 通过 sql 在 e10 中查询
        String result = "";
        // If the query or the table printing throws, the exception message takes the place of the
        // table in the output.
        try{
            List<Map<String, Object>> data = e10DbService.query(sql);
            result = "SQL查询结果如下：\n" + TablePrinter.print(data);
        }catch(Exception e){
            result = "SQL执行异常: " + e.getMessage();
        }
        System.out.println(result);

        StringBuffer resultString = new StringBuffer()
                .append("sql：\n").append(sql).append("\n\n")
                .append(result)
                .append("\n");
        return  resultString.toString();        
    }

    /**
     * Returns one metastr per line for each suggested table that the DAO knows. Unknown names are
     * skipped, so an unhelpful reply yields an empty string and the SQL prompt then has no table
     * metadata.
     */
    public String queryTableMeta(String query){

        // 拼装数据库 meta 放到 prompt 中
        String dbMeta = tableMetaDao.getDbMeta();

        // 发给 LLM，让它针对用户输入，生成几张可能关系比较近的表
        String[] tables = askLLM4Entity(dbMeta, query);
        System.out.println("LLM提示，关系比较近的表：\n" + Arrays.toString(tables) + "\n");

        // 将  LLM 提示 返回的表拼装成 META字符串
        StringBuffer tableMetas = new StringBuffer();
        for(String table : tables){
            // Each name is looked up exactly as it came from the split, including any surrounding
            // spaces.
            TableMeta tableMeta = tableMetaDao.getTableMetaByName(table);
            if(tableMeta != null){
                tableMetas.append(tableMeta.getMetastr()).append("\n");
            }
        }

        return tableMetas.toString();       
    }






    private String[] askLLM4Entity(String dbMeta, String query){

        String prompt = PromptUtil.askForTables(query, dbMeta);

        String result = openAiChatModel.call(new Prompt(prompt)).getResult().getOutput().getText();
        // The reply is expected to be a bare comma-separated list, e.g. "orders,customers" gives
        // ["orders", "customers"]. A reply without commas becomes a single element.
        return result.split(",");        
    }

    private String askLLM4SQL(String tableMeta, String query){

        String prompt = PromptUtil.askForSql(query, tableMeta);

        // The reply text is returned untrimmed and is executed as the SQL.
        return openAiChatModel.call(new Prompt(prompt)).getResult().getOutput().getText();
    }    
}
