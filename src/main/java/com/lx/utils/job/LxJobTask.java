package com.lx.utils.job;

import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 定时任务
 */
@Data
@Table(name = "lx_job_task")
public class LxJobTask {

    /**
     * Primary key; the insert test expects a generated id of 12 characters.
     */
    @Id
    private String ljtId;

    /**
     * 任务名称
     */
    private String taskName;

    /**
     * cron表达式
     */
    private String taskCycle;

    /**
     * 执行的bean名称
     */
    private String className;

    /**
     * 执行的无参方法名
     */
    private String methodName;

    /**
     * 失败时通知的邮箱,逗号分隔
     */
    private String email;

    /**
     * 是否开启 1是 0否
     */
    private String isOpen;

    /**
     * 是否有效 1是 0否
     */
    private String isEnabled;

}
