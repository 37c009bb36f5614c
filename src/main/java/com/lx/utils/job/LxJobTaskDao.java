/*
 * Generic tk.mybatis mapper giving single-table CRUD for LxJobTask rows by example and by primary
 * key.
 */
package com.lx.utils.job;

import tk.mybatis.mapper.common.Mapper;

public interface LxJobTaskDao extends Mapper<LxJobTask> {
}
