/*
 * Turns an E10Table schema description into stored TableInfo and ColumnInfo rows, then pushes
 * those rows into each agent's vector store through AiEmbeddingService. There are two separate
 * flows. Flow 1: saveSchema1 builds a markdown table for the model, asks the model for a summary
 * and stores one TableInfo; initSchema1 then writes a prompt document and a summary document per
 * table. Flow 2: saveSchema2 stores a TableInfo plus one ColumnInfo per column with no model call;
 * initSchema2 writes one table document and one document per eligible column. The init methods
 * read what the save methods stored, so a table must be saved before it is initialised.
 */
package com.drarenor.athenai.nl2sql2.service;

import ch.qos.logback.core.util.StringUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.nacos.common.utils.CollectionUtils;
import com.drarenor.athenai.component.AiChatService;
import com.drarenor.athenai.component.AiEmbeddingService;
import com.drarenor.athenai.nl2sql.entity.ColumnInfo;
import com.drarenor.athenai.nl2sql.entity.TableInfo;
import com.drarenor.athenai.nl2sql.povo.InitSchemaDto;
import com.drarenor.athenai.nl2sql.service.ColumnInfoService;
import com.drarenor.athenai.nl2sql.service.TableInfoService;
import com.drarenor.athenai.nl2sql2.dto.E10Column;
import com.drarenor.athenai.nl2sql2.dto.E10DicProperty;
import com.drarenor.athenai.nl2sql2.dto.E10Table;
import com.drarenor.athenai.utils.ClassPathPromptLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.prompt.PromptTemplate;
import org.springframework.ai.document.Document;
import org.springframework.ai.vectorstore.filter.Filter;
import org.springframework.ai.vectorstore.filter.FilterExpressionBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class SchemaService {
	
	@Autowired
	ColumnInfoService columnInfoService;
	
	@Autowired
	TableInfoService tableInfoService;
	
	@Autowired
	AiEmbeddingService embeddingService;
	
	@Autowired
	AiChatService aiChatService;

	@Autowired
	TransactionTemplate transactionTemplate;
	
	/**
	 * The model call runs before the delete, so a failing call leaves the old row in place.
	 * Deleting by code and agent before saving keeps one row per table and agent.
	 */
	@Transactional
	public void saveSchema1(String agent, E10Table table) {
		TableInfo info=toTable1(agent, table);
		// Renders the "tableDesc" template with the markdown table bound to "schema", and sends
		// the result to the chat model as a single prompt.
		String str=tableDesc().render(Map.of("schema",info.getPrompt()));
		String desc=aiChatService.simpleCall(str);
		info.setDescription(desc);
		String code=table.getTableName();
		tableInfoService.deleteByCode(code, agent);
		tableInfoService.save(info);
	}
	
	/**
	 * An empty or missing table list means every table code stored for the agent is reprocessed.
	 * Any exception for a table is printed and the table is added to failed, so one bad table does
	 * not stop the rest. Nothing is returned or rethrown; the counts only go to stdout.
	 */
	public void initSchema1(InitSchemaDto dto) {
		String agent=dto.getAgent();
		List<String> tables=dto.getTables();
		if (CollectionUtils.isEmpty(tables)) {
			tables=tableInfoService.findCodeByAgent(agent);
		}
		List<String> failed=new ArrayList<>();
		List<String> success=new ArrayList<>();
		for (String table:tables) {
			try {
				TableInfo tableInfo=tableInfoService.findByCode(table, agent);
				initTable(agent, tableInfo);
				success.add(table);
				System.out.println("成功:"+table);
			} catch (Exception e) {
				failed.add(table);
				System.out.println("失败:"+table);
				e.printStackTrace();
			}
		}
		System.out.println("success:"+success.size());
		System.out.println(success);
		System.out.println("failed:"+failed.size());
		System.out.println(failed);
	}

	/**
	 * Both the table row and its column rows are deleted first, so columns dropped from the source
	 * do not linger. Deletes and saves share one transaction, so the table and its columns change
	 * together.
	 */
	@Transactional
	public void saveSchema2(String agent, E10Table table) {
		String code=table.getTableName();
		tableInfoService.deleteByCode(code, agent);
		columnInfoService.deleteByTable(code, agent);
		TableInfo tableInfo=toTable(agent, table);
		List<ColumnInfo> columnInfos=toColumns(agent, table);
		tableInfoService.save(tableInfo);
		columnInfoService.saveBatch(columnInfos);
	}
	
	/**
	 * Reads the columns stored by saveSchema2 and handles failures per table, as initSchema1 does.
	 */
	public void initSchema2(InitSchemaDto dto) {
		String agent=dto.getAgent();
		List<String> tables=dto.getTables();
		if (CollectionUtils.isEmpty(tables)) {
			tables=tableInfoService.findCodeByAgent(agent);
		}
		List<String> failed=new ArrayList<>();
		List<String> success=new ArrayList<>();
		for (String table:tables) {
			try {
				TableInfo tableInfo=tableInfoService.findByCode(table, agent);
				List<ColumnInfo> columnInfos=columnInfoService.findByTableCode(table, agent);
				initTableAndColumns(agent, tableInfo, columnInfos);
				success.add(table);
			} catch (Exception e) {
				failed.add(table);
				System.out.println("初始化表失败:"+table);
				e.printStackTrace();
			}
		}
		System.out.println("success:"+success.size());
		System.out.println(success);
		System.out.println("failed:"+failed.size());
		System.out.println(failed);
	}
	
	/**
	 * Builds a markdown prompt: a bold heading from the description, the table name, the business
	 * key, then one row per column. Columns whose description starts with "自定义字段" are left out of
	 * the rows, but the second loop below still counts their foreign keys.
	 */
	public static TableInfo toTable1(String agent,E10Table table) {
		StringBuilder sb=new StringBuilder();
		StringBuilder sbf=new StringBuilder();

		sb.append("**").append(table.getDescription()).append("**").append("\r\n");
		sb.append("表名:").append(table.getTableName()).append("\r\n");
		sb.append("业务主键:").append(table.getBusinessPrimaryKey()).append("\r\n");
		sb.append("| 字段ID |字段显示名称| 数据类型 | 描述 | 外键 |").append("\r\n");
		sb.append("|--------|----------|----------|----------|------|").append("\r\n");
		List<E10Column> columns=table.getColumns();
		for (E10Column column:columns) {
			if (null!=column.getDescription() && column.getDescription().startsWith("自定义字段")) {
				continue;
			}
			String desc=" ";
			String reference="";
			// A reference needs a non-blank property. For example, referenceToName "dept" with
			// property "name" gives "dept.name".
			if(null!=column.getReferenceToName() && StringUtils.isNotBlank(column.getReferenceToNameProperty())) {
				reference=column.getReferenceToName()+"."+column.getReferenceToNameProperty();
			}
			// When a logical foreign key is also present, it overrides the reference; table "dept"
			// and column "id" give "dept.id".
			if(null!=column.getLogicalFk() && StringUtils.isNotBlank(column.getLogicalFk().getColumnName())) {
				reference=column.getLogicalFk().getTableName()+"."+column.getLogicalFk().getColumnName();
			}
			// desc starts with one space, then the field meaning. Dictionary entries follow as "
			// 支持范围:[1:启用,2:停用,]", keeping the trailing comma.
			desc+=StringUtil.nullStringToEmpty(column.getFieldMeaning());
			if(!org.springframework.util.CollectionUtils.isEmpty(column.getDicPropertyList())) {
				StringBuilder sblist=new StringBuilder();
				sblist.append(" 支持范围:[");
				for(E10DicProperty property:column.getDicPropertyList()) {
					sblist.append("").append(property.getId()).append(":").append(property.getDisplayName()).append(",");
				}
				sblist.append("]");
				desc+=sblist.toString();
			}
			String col=String.format("| %s | %s | %s | %s | %s |",
					column.getName(),
					StringUtil.nullStringToEmpty(column.getDescription()),
					StringUtil.nullStringToEmpty(column.getDbType()),
					desc,
					reference);
			sb.append(col).append("\r\n");
			if (StringUtils.isNotBlank(reference)) {
				sbf.append(reference).append(",");
			}
		}
		sb.append("\r\n");

		TableInfo tableInfo=new TableInfo();
		tableInfo.setAgent(agent);
		tableInfo.setType("table");
		tableInfo.setCode(table.getTableName());
		tableInfo.setName(table.getDescription());
		tableInfo.setPrompt(sb.toString());
		tableInfo.setPrimaryKey(table.getBusinessPrimaryKey());
		List<String> foreignKeys=new ArrayList<>();
		// Every column with a non-null logical foreign key adds an entry such as
		// "order.dept_id=dept.id". Entries are joined with "、", and no foreign keys gives an empty
		// string.
		for (E10Column column:table.getColumns()) {
			if (null!=column.getLogicalFk()) {
				String fk=table.getTableName()+"."+column.getName()+"="+column.getLogicalFk().getTableName()+"."+column.getLogicalFk().getColumnName();
				foreignKeys.add(fk);
			}
		}
		tableInfo.setForeignKey(String.join("、", foreignKeys));
		return tableInfo;
	}
	
	/**
	 * Replaces both vector entries of a table: "table" holds the full markdown prompt and
	 * "tableSummary" holds the model-written description. Old entries matched by type and code are
	 * deleted in the transaction that adds the new ones, so repeated runs do not pile up copies and a
	 * failure keeps the old ones.
	 */
	private void initTable(String agent, TableInfo tableInfo) {
		// Vector entries get random ids, so an old entry can only be found through its metadata:
		// vectorType plus the table code in "name".
		FilterExpressionBuilder builder = new FilterExpressionBuilder();
		Filter.Expression tableFilter = builder.and(
		        builder.eq("vectorType", "table"),
		        builder.eq("name", tableInfo.getCode())
		    )
		    .build();
		FilterExpressionBuilder summaryBuilder = new FilterExpressionBuilder();
		Filter.Expression summaryFilter =  summaryBuilder.and(
		        summaryBuilder.eq("vectorType", "tableSummary"),
		        summaryBuilder.eq("name", tableInfo.getCode())
		    )
		    .build();
		List<Document> documents=new ArrayList<>();
		// Map.of throws on null values. That is why the foreign and primary keys pass through
		// nullStringToEmpty; the table name must already be non-null.
		Document tableDoc = Document.builder()
				.id(UUID.randomUUID().toString())
				.text(tableInfo.getPrompt())
				.metadata(Map.of("name",tableInfo.getCode(),"description",tableInfo.getName(),"vectorType","table",
						"foreignKey",StringUtil.nullStringToEmpty(tableInfo.getForeignKey()),
						"primaryKey",StringUtil.nullStringToEmpty(tableInfo.getPrimaryKey())
						))
				.build();
		documents.add(tableDoc);
		// The summary document's text is the model-written description stored by saveSchema1.
		Document summaryDoc = Document.builder()
				.id(UUID.randomUUID().toString())
				.text(tableInfo.getDescription())
				.metadata(Map.of("name",tableInfo.getCode(),"description",tableInfo.getName(),"vectorType","tableSummary",
						"foreignKey",StringUtil.nullStringToEmpty(tableInfo.getForeignKey()),
						"primaryKey",StringUtil.nullStringToEmpty(tableInfo.getPrimaryKey())
						))
				.build();
		documents.add(summaryDoc);
		transactionTemplate.executeWithoutResult(status -> {
			embeddingService.deleteDocuments(agent,tableFilter);
			embeddingService.deleteDocuments(agent,summaryFilter);
			embeddingService.addDocuments(agent,documents);
		});
	}
	
	/**
	 * Replaces the table entry and every column entry of the table. Column entries are matched by
	 * "tableName", not "name", because their "name" holds the column code. Old entries are deleted in
	 * the transaction that adds the new ones, so a failure keeps them.
	 */
	private void initTableAndColumns(String agent, TableInfo tableInfo, List<ColumnInfo> columnInfos) {
		// Same removal as for table documents. The column filter is keyed by "tableName", which
		// every column document below carries.
		FilterExpressionBuilder builder = new FilterExpressionBuilder();
		Filter.Expression tableFilter  = builder.and(
		        builder.eq("vectorType", "table"),
		        builder.eq("name", tableInfo.getCode())
		    )
		    .build();
		FilterExpressionBuilder columnBuilder = new FilterExpressionBuilder();
		Filter.Expression columnFilter = columnBuilder.and(
		        columnBuilder.eq("vectorType", "column"),
		        columnBuilder.eq("tableName", tableInfo.getCode())
		    )
		    .build();
		List<Document> documents=new ArrayList<>();
		System.out.println(JSON.toJSONString(tableInfo));
		// In flow 2 the description equals the raw table description copied by toTable, so this is
		// the text that gets embedded.
		Document tableDoc = Document.builder()
				.id(UUID.randomUUID().toString())
				.text(tableInfo.getDescription())
				.metadata(Map.of("name",tableInfo.getCode(),"description",tableInfo.getName(),"vectorType","table",
						"foreignKey",StringUtil.nullStringToEmpty(tableInfo.getForeignKey()),
						"primaryKey",StringUtil.nullStringToEmpty(tableInfo.getPrimaryKey())))
				.build();
		documents.add(tableDoc);
		for (ColumnInfo columnInfo:columnInfos) {
			String name=columnInfo.getName();
			// skip primary key, custom and foreign-key columns, and columns without a db type
			if (null==name
					|| name.equalsIgnoreCase("主键")
					|| name.startsWith("自定义字段")
					|| null!=columnInfo.getForeignKey()
					|| null==columnInfo.getDbType()
					) {
				continue;
			}
			System.out.println(JSON.toJSONString(columnInfo));
			// Skipping null names and null db types also keeps Map.of from failing on the
			// "description" and "type" values. The "tableName" entry is what the column filter
			// matches on later.
			Document columnDoc = Document.builder()
					.id(UUID.randomUUID().toString())
					.text(columnInfo.getDescription())
					.metadata(Map.of("name",columnInfo.getCode(),"description",columnInfo.getName(),"vectorType","column",
							"type",columnInfo.getDbType(),
							"tableName",tableInfo.getCode()))
					.build();
			documents.add(columnDoc);
		}
		transactionTemplate.executeWithoutResult(status -> {
			embeddingService.deleteDocuments(agent,tableFilter);
			embeddingService.deleteDocuments(agent,columnFilter);
			embeddingService.addDocuments(agent,documents);
		});
	}
	
	/**
	 * Same as toTable1's metadata, but with no markdown prompt and no model call: the description
	 * is copied straight from the source.
	 */
	private TableInfo toTable(String agent,E10Table table) {
		TableInfo tableInfo=new TableInfo();
		tableInfo.setAgent(agent);
		tableInfo.setType("table");
		tableInfo.setCode(table.getTableName());
		tableInfo.setName(table.getDescription());
		tableInfo.setDescription(table.getDescription());
		tableInfo.setPrimaryKey(table.getBusinessPrimaryKey());
		List<String> foreignKeys=new ArrayList<>();
		for (E10Column column:table.getColumns()) {
			if (null!=column.getLogicalFk()) {
				String fk=table.getTableName()+"."+column.getName()+"="+column.getLogicalFk().getTableName()+"."+column.getLogicalFk().getColumnName();
				foreignKeys.add(fk);
			}
		}
		tableInfo.setForeignKey(String.join("、", foreignKeys));
		return tableInfo;
	}
	
	/**
	 * Keeps every column, including custom and foreign-key ones; initTableAndColumns does the
	 * filtering when documents are built.
	 */
	private List<ColumnInfo> toColumns(String agent, E10Table table) {
		List<ColumnInfo> list=new ArrayList<>();
		for (E10Column column:table.getColumns()) {
			ColumnInfo info=new ColumnInfo();
			String desc=column.getDescription();
			if(CollectionUtils.isNotEmpty(column.getDicPropertyList())) {
				StringBuilder sblist=new StringBuilder();
				// Dictionary values go on their own lines using the platform separator, e.g. "状态",
				// then "支持范围:", then "1:启用,2:停用,".
				sblist.append(System.lineSeparator()).append("支持范围:").append(System.lineSeparator());
				for(E10DicProperty property:column.getDicPropertyList()) {
					sblist.append("").append(property.getId()).append(":").append(property.getDisplayName()).append(",");
				}
				desc+=sblist.toString();
			}
			info.setAgent(agent);
			info.setType("column");
			info.setTableName(table.getTableName());
			info.setCode(column.getName());
			info.setName(column.getDescription());
			info.setDescription(desc);
			info.setDbType(column.getDbType());
			// A non-null foreign key here later makes initTableAndColumns skip this column.
			if (null!=column.getLogicalFk()) {
				info.setForeignKey(column.getLogicalFk().getTableName()+"."+column.getLogicalFk().getColumnName());
			}
			list.add(info);
		}
		return list;
	}
	
	/**
	 * Loads the "tableDesc" prompt from the classpath and builds a new template on every call.
	 */
	public static PromptTemplate tableDesc() {
		return new PromptTemplate(ClassPathPromptLoader.loadPrompt("tableDesc"));
	}
}
