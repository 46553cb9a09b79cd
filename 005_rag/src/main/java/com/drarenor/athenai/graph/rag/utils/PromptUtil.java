package com.drarenor.athenai.graph.rag.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.chat.prompt.PromptTemplate;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.util.StreamUtils;

/**
 * Prompt模板加载工具类。
 * <p>
 * 从classpath的prompts/目录中加载Prompt模板文件（文本格式），
 * 并通过String.format将%s等格式占位符替换为实际值。
 * <p>
 * Prompt模板存放路径：resources/prompts/
 * 包含以下模板文件：
 * - ask_for_tables_from_dbmeta.txt
 * - ask_for_sql.txt
 * - ask_for_sql_with_example.txt
 * - expand_query.txt
 * - ask_for_rerank.txt
 */
public class PromptUtil {

    /**
     * 从classpath中加载Prompt模板文件并格式化。
     *
     * @param filePath 模板文件的classpath路径
     * @param args     替换占位符的值
     * @return 格式化后的Prompt文本
     */
    private static String loadPromptFromFile(String filePath, Object... args) {
        // Arguments fill the template's %s placeholders by position, so their order must match the
        // file. A literal percent sign in a template must be written as %%, and fewer arguments
        // than placeholders throws.
        ClassPathResource resource = new ClassPathResource(filePath);
        String template = null;
        try (InputStream in = resource.getInputStream()) {
            // 从classpath读取Prompt模板文件内容
            template = StreamUtils.copyToString(
                    in,
                    StandardCharsets.UTF_8
            );
        } catch (IOException e) {
            // A missing template file surfaces here as an unchecked exception on every call.
            throw new RuntimeException(e);
        }
        // 使用String.format将占位符替换为实际值
        return String.format(template, args);
    }

    /**
     * 生成从DB Schema中选择表的Prompt。
     *
     * @param query  用户原始问题
     * @param dbMeta 数据库Schema文本
     * @return 格式化后的Prompt
     */
    public static String askForTables(String query, String dbMeta) {
        // The schema goes first and the question second, the reverse of the parameter order.
        return loadPromptFromFile("prompts/ask_for_tables_from_dbmeta.txt", dbMeta, query);
    }

    /**
     * 生成根据表结构生成SQL的Prompt。
     *
     * @param query     用户原始问题
     * @param tableMeta 表结构文本
     * @return 格式化后的Prompt
     */
    public static String askForSql(String query, String tableMeta) {
        return loadPromptFromFile("prompts/ask_for_sql.txt", tableMeta, query);
    }

    /**
     * 生成带示例的SQL生成Prompt。
     *
     * @param query       用户原始问题
     * @param tableMeta   表结构文本
     * @param extendQuery 扩展问题
     * @param content     参考内容
     * @param example     示例SQL
     * @return 格式化后的Prompt
     */
    public static String askForSqlWithExample(String query, String tableMeta, String extendQuery, String content, String example) {
        // Five placeholders, filled in exactly this order.
        return loadPromptFromFile("prompts/ask_for_sql_with_example.txt", tableMeta, query, extendQuery, content, example);
    }

    /**
     * 生成查询扩展Prompt。
     *
     * @param query 用户原始问题
     * @return 格式化后的Prompt
     */
    public static String expandQuery(String query) {
        return loadPromptFromFile("prompts/expand_query.txt", query);
    }

    /**
     * 生成结果精排Prompt。
     *
     * @param query 用户原始问题
     * @param docs  待精排的文档字符串
     * @return 格式化后的Prompt
     */
    public static String askForReRank(String query, String docs) {
        // Unlike the other templates, the question comes before the documents here.
        return loadPromptFromFile("prompts/ask_for_rerank.txt", query, docs);
    }

    /**
     * 从Spring Resource对象创建Prompt。
     * <p>
     * 使用Spring的Resource接口加载模板，通过PromptTemplate渲染变量。
     *
     * @param promptResource Prompt模板资源
     * @param variables      模板变量
     * @return 渲染后的Prompt
     */
    public static Prompt createPrompt(Resource promptResource, Map<String, Object> variables) {
        String promptString;
        try {
            // 使用Spring的Resource接口读取模板内容
            promptString = promptResource.getContentAsString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load prompt template", e);
        }
        // 使用Spring AI的PromptTemplate渲染变量
        PromptTemplate promptTemplate = new PromptTemplate(promptString);
        // This path uses named {variable} placeholders from the map, not positional %s.
        return promptTemplate.create(variables);
    }
}
