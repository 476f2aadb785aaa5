/*
 * Wraps each method annotated with Transaction in one JDBC transaction. It takes a Druid
 * connection from DBManager, turns off auto-commit and registers the connection under the current
 * thread's name. The method commits when the wrapped method returns normally, and rolls back, logs
 * and rethrows when it throws an Exception. In every case it unregisters and closes the
 * connection.
 */
package com.torrara.api.component;

import com.alibaba.druid.pool.DruidPooledConnection;
import com.torrara.annotation.Transaction;

import java.sql.Connection;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class ServiceAfterReturnAspect {
    private static final Logger log = LoggerFactory.getLogger(ServiceAfterReturnAspect.class);

    ThreadLocal<Connection> threadLocal = new ThreadLocal<>();

    @Pointcut("@annotation(com.torrara.annotation.Transaction)")
    public void transactionPointcut() {
    }

    @Around(value = "transactionPointcut() && @annotation(transaction)")
    public Object aroundMethod(ProceedingJoinPoint joinPoint, Transaction transaction) throws Throwable {
        DruidPooledConnection conn = DBManager.getConnection();
        conn.setAutoCommit(false);
        DBManager.connectionMap.put(Thread.currentThread().getName(), conn); // DBManager.getConnection() hands it on
        Object result = null;
        try {
            result = joinPoint.proceed(); //执行方法
            // The commit runs only after the wrapped method returns without throwing.
            conn.commit(); // 提交事务
        } catch (Exception e) {
            //失败回滚
            conn.rollback();  // 回滚事务
            log.error("Transaction Exception:", e);
            // The original exception reaches the caller after the rollback.
            throw e;
        } finally {
            // Unregistering before closing stops later lookups on this thread from getting the
            // closed connection.
            DBManager.connectionMap.remove(Thread.currentThread().getName());
            if(conn != null) conn.close(); // 最终关闭连接以归还连接池
        }

        return result;
    }
}
