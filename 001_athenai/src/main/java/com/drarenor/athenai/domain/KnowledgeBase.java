/*
 * MyBatis-Plus entity for a knowledge base entry. It holds a vector reference, status, ordering,
 * code, name, prompt text, type, category, a parent code, an agent and audit timestamps. The id is
 * assigned by database auto-increment. Only getters and setters are generated, so equals and
 * hashCode stay identity-based.
 */
package com.drarenor.athenai.domain;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * MyBatis-Plus fill handling sets createTime on insert and updateTime on insert and update, mapped
 * to columns of the same names. Both use the yyyy-MM-dd HH:mm:ss pattern in JSON and in request
 * binding.
 */
@Getter
@Setter
public class KnowledgeBase {

    /**
     * id
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    /**
     * 向量id
     */
    private String vectorId;

    /**
     * 向量类型
     */
    private String vectorType;

    /**
     * 状态
     */
    private Integer status;

    /**
     * 顺序
     */
    private Integer seq;

    /**
     * 编码
     */
    private String code;

    /**
     * 名称
     */
    private String name;

    /**
     * 描述
     */
    private String description;

    /**
     * 提示词
     */
    private String prompt;

    /**
     * 创建者
     */
    private String creator;

    /**
     * 类型
     */
    private String type;

    /**
     * 种类
     */
    private String category;

    /**
     * 父级code
     */
    private String parentCode;

    /**
     * 应用
     */
    private String agent;

    /**
     * 创建时间
     */
    @TableField(value = "createTime", fill = FieldFill.INSERT)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createTime;

    /**
     * 修改时间
     */
    @TableField(value = "updateTime", fill = FieldFill.INSERT_UPDATE)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime updateTime;

}
