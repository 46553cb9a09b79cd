/*
 * Stores table and field metadata in a Neo4j graph and can wipe it again. Tables and fields become
 * Table and Field nodes, linked by HAS_COLUMN, HAS_SUB_TABLE and HAS_FK relationships. Every
 * statement goes through exeNeo4j, which opens a separate session for each call, so no two
 * statements share a transaction. The relationship methods find their nodes by id, so the Table
 * and Field nodes must be saved before linking them. If a MATCH finds no node, Cypher creates
 * nothing and reports no error.
 */
package com.drarenor.athenai.graph.rag.neo4j;

import com.drarenor.athenai.graph.rag.baseDb.entity.TableEntity;
import com.drarenor.athenai.graph.rag.baseDb.entity.TableFieldEntity;

import java.util.Map;

import org.neo4j.driver.Driver;
import org.neo4j.driver.Session;
import org.neo4j.driver.SessionConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class E10Neo4jService {

    @Autowired
    private Driver driver; // Neo4j 驱动

    public void saveTableEntity(TableEntity tableEntity) {
        // CREATE always adds a new node, so saving the same table twice leaves two Table nodes
        // with the same id.
        String cypher = "CREATE (t:Table {id:$id, businessId:$businessId, productVersionId:$productVersionId, name: $name, displayName: $displayName})";
        // Map.of throws NullPointerException on any null value, so every getter used here must
        // return a non-null value.
        Map<String, Object> params = Map.of(
                "id", tableEntity.getId(),
                "businessId", tableEntity.getBusinessObjectId(),
                "productVersionId", tableEntity.getProductVersionId(),
                "name", tableEntity.getName(),
                "displayName", tableEntity.getDisplayName()
        );

        exeNeo4j(cypher, params);
    }

    public void saveTableFieldEntity(TableFieldEntity fieldEntity) {
        //创建字段
        String cypher = "MATCH (t:Table {id:$tableId}) " +
                "CREATE (f:Field {id:$id, productVersionId:$productVersionId, " +
                "name: $name, displayName: $displayName, dataType: $dataType, length: $length, " +
                "primaryKey: $primaryKey, required: $required, unique: $unique})";
        Map<String, Object> params = Map.of(
                "id", fieldEntity.getId(),
                "productVersionId", fieldEntity.getProductVersionId(),
                "tableId", fieldEntity.getTableId(),
                "name", fieldEntity.getName(),
                "displayName", fieldEntity.getDisplayName(),
                "dataType", fieldEntity.getDataType(),
                "length", fieldEntity.getLength(),
                "primaryKey", fieldEntity.isPrimaryKey(),
                "required", fieldEntity.isRequired(),
                "unique", fieldEntity.isUnique()
        );
        // The field node is created only if a Table with tableId already exists, because the MATCH
        // then yields zero rows.
        exeNeo4j(cypher, params);

        //创建关系
        String relCypher = "MATCH (t:Table {id: $tableId}), (f:Field {id: $fieldId}) " +
                "CREATE (t)-[:HAS_COLUMN]->(f)";
        // This runs in its own session after the field insert, so a failure here leaves the Field
        // node without a HAS_COLUMN link.
        exeNeo4j(relCypher, Map.of("tableId", fieldEntity.getTableId(), "fieldId", fieldEntity.getId()));
    }

    public void saveSubTableRelation(TableEntity subTable) {
        String cypher = "MATCH (t:Table {id: $tableId}),(subTable:Table{id: $subTableId}) " +
                "CREATE (t)-[:HAS_SUB_TABLE]->(subTable)";
        // The parent comes from subTable.getParentId(), so both the parent and the sub-table nodes
        // must already exist.
        exeNeo4j(cypher, Map.of("tableId", subTable.getParentId(), "subTableId", subTable.getId()));
    }

    public void saveFkRelation(TableFieldEntity fieldEntity) {
        String cypher = "MATCH (f:Field {id: $fieldId}),(fk:Field {id: $fkFieldId}) " +
                "CREATE (f)-[:HAS_FK]->(fk)";
        // Links a field to the field it references through getRelationFieldId(); both Field nodes
        // must already be stored.
        exeNeo4j(cypher, Map.of("fieldId", fieldEntity.getId(), "fkFieldId", fieldEntity.getRelationFieldId()));
    }

    public void cleanAllFields() {
        // The links are removed first because a plain DELETE fails on a node that still has
        // relationships.
        String cleanHasColumn = "MATCH (t:Table)-[r:HAS_COLUMN]->(f:Field) DELETE r";
        exeNeo4j(cleanHasColumn, null);

        String cleanField = "MATCH (f:Field) DELETE f";
        exeNeo4j(cleanField, null);
    }
    public void cleanAllRelations() {
        // Every relationship is removed, whatever its type, while all nodes stay in place.
        String cleanRelation = "MATCH ()-[r]-() DELETE r";
        exeNeo4j(cleanRelation, null);
        System.out.println("清空所有关系");
    }

    public void cleanAllEntitys() {
        // DETACH DELETE removes each node together with its relationships, which empties the
        // graph.
        String cypher = "MATCH (n) DETACH DELETE n";
        exeNeo4j(cypher, null);
        System.out.println("清空所有节点");
    }

    private void exeNeo4j(String cypher, Map<String, Object> params) {
        // The database name is fixed as "neo4j", and try-with-resources closes the session after
        // each statement.
        try (Session session = driver.session(SessionConfig.forDatabase("neo4j"))) {
            session.run(cypher, params);
        }
    }
}
