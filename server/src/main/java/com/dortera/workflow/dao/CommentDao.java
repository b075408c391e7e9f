/*
 * Repository for Comment entities; all data access is inherited from BaseDao, and the class adds
 * only a logger.
 */
package com.dortera.workflow.dao;

import com.dortera.commons.db.BaseDao;
import com.dortera.workflow.entity.Comment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class CommentDao extends BaseDao<Comment> {

    private static final Logger log = LoggerFactory.getLogger(CommentDao.class);
}
