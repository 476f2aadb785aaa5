/*
 * Runs approval workflows for demo tasks in a running application. A workflow is defined from a
 * dash-separated chain and a saved task is bound to it. Each commit then moves the task's workflow
 * data row along the chain and adds a log row for that step. The tests read the data row and its
 * log back with query wrappers and check progress, status, current member, log comments, creators
 * and the callbacks DemoWorkFlow records. Before each test, the setup recreates the tables,
 * removes old demo_task workflow rows, clears the callbacks and issues a token for the creating
 * user.
 */
package com.torrara.api.service;

import static org.junit.jupiter.api.Assertions.*;

import com.torrara.api.DemoUser;
import com.torrara.api.TestDb;
import com.torrara.api.component.CacheManager;
import com.torrara.api.component.LambdaQueryWrapper;
import com.torrara.api.entity.DemoTask;
import com.torrara.api.entity.FzWorkflow;
import com.torrara.api.entity.FzWorkflowData;
import com.torrara.api.entity.FzWorkflowDataLog;
import com.torrara.api.entity.WorkflowCallback;
import com.torrara.api.service.impl.SuperServiceImpl;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WorkflowTest {

    private final SuperServiceImpl<DemoTask> tasks = new SuperServiceImpl<>();
    private final SuperServiceImpl<FzWorkflowDataLog> steps = new SuperServiceImpl<>();
    /**
     * Set anew before each test from defineWorkflow, so each test binds to its own workflow.
     */
    private Long workflowId;
    private String token;

    @BeforeEach
    void chain() {
        TestDb.createDemoTables();
        // Leftover rows for the same task id would break the single-row lookup done in data.
        TestDb.exec("DELETE FROM fz_workflow_data WHERE task_table = ?", "demo_task");
        DemoWorkFlow.CALLBACKS.clear();
        FzWorkflow workflow = new FzWorkflow();
        workflow.setDefinition("starter-alice-bob");
        workflowId = new SuperServiceImpl<FzWorkflow>().defineWorkflow(workflow);
        // The creator's id 42 is later expected on the data row, and the creator's name on the
        // second log entry.
        token = CacheManager.createToken(new DemoUser(42L, "carol", 1L));
    }

    private DemoTask boundTask(String name) {
        DemoTask task = new DemoTask();
        task.setName(name);
        task.setTaskType("demo");
        task.setFzWorkflowId(workflowId);
        task.setFzWorkflowName("purchase");
        task.setId(tasks.save(task));
        // A first bind returns 2.
        assertEquals(2, tasks.bindWorkflow(task, token));
        return task;
    }

    private static FzWorkflowData data(Long taskId) {
        return new LambdaQueryWrapper<>(FzWorkflowData.class).eq(FzWorkflowData::getTaskId, taskId)
                .eq(FzWorkflowData::getTaskTable, "demo_task").one();
    }

    private static List<FzWorkflowDataLog> log(FzWorkflowData data) {
        // Ordered by id, so entry 0 is the one written at binding and each later index belongs to
        // one later step.
        return new LambdaQueryWrapper<>(FzWorkflowDataLog.class).eq(FzWorkflowDataLog::getTaskSeq, data.getTaskSeq())
                .orderByAsc(FzWorkflowDataLog::getId).list();
    }

    private static FzWorkflowDataLog step(FzWorkflowData data, Integer agreeOrNot, String comments) {
        FzWorkflowDataLog step = new FzWorkflowDataLog();
        // The step carries the data row's id, not a log id.
        step.setId(data.getId());
        step.setAgreeOrNot(agreeOrNot);
        step.setComments(comments);
        return step;
    }

    private static WorkflowCallback lastCallback(Long taskId) {
        // reduce keeps the last callback recorded for the task, or null if there is none.
        return DemoWorkFlow.CALLBACKS.stream().filter(c -> c.getTaskId().equals(taskId)).reduce((a, b) -> b).orElse(null);
    }

    @Test
    void approvedToTheEndOfTheChain() {
        DemoTask task = boundTask("buy chairs");
        // Binding an already bound task again returns 0.
        assertEquals(0, tasks.bindWorkflow(task, token));
        FzWorkflowData data = data(task.getId());
        // After binding, progress is 1 and the current member is the second segment of the
        // definition.
        assertEquals(1, data.getProgress());
        assertEquals("待处理", data.getStatus());
        assertEquals("alice", data.getFrMemberName());
        assertEquals("buy chairs", data.getTaskName());
        assertEquals(42L, data.getCreaterId());
        assertEquals("新任务", log(data).get(0).getComments());

        // A blank comment is logged as the default text expected at index 1 below.
        steps.commitWorkflow(step(data, 0, " "), token);
        data = data(task.getId());
        assertEquals(2, data.getProgress());
        assertEquals("bob", data.getFrMemberName());
        // No callback is sent while the chain still has a member left.
        assertNull(lastCallback(task.getId()));

        // With an unknown token the step still commits; its log entry gets creator id 1 and no
        // creator name.
        steps.commitWorkflow(step(data, 0, "fine by me"), "unknown-token");
        data = data(task.getId());
        // Approval by the last member sets progress 10 and fires the callback.
        assertEquals(10, data.getProgress());
        assertEquals("已通过", data.getStatus());
        List<FzWorkflowDataLog> log = log(data);
        assertEquals(List.of("新任务", "无", "fine by me"), log.stream().map(FzWorkflowDataLog::getComments).toList());
        assertEquals("carol", log.get(1).getCreaterName());
        assertEquals(1L, log.get(2).getCreaterId());
        assertNull(log.get(2).getCreaterName());
        assertNotNull(lastCallback(task.getId()));

        FzWorkflowData find = new FzWorkflowData();
        find.setTaskId(task.getId());
        find.setTaskTable("demo_task");
        // findTask loads the task row named by the task id and table.
        assertEquals("buy chairs", ((DemoTask) new SuperServiceImpl<FzWorkflowData>().findTask(find)).getName());
    }

    @Test
    void rejectedAndCancelled() {
        DemoTask rejected = boundTask("buy desks");
        steps.commitWorkflow(step(data(rejected.getId()), 1, "too dear"), token);
        FzWorkflowData data = data(rejected.getId());
        // A rejection at the first step gives progress 11, puts the creator back as current member
        // and reports result -1; the log stores agreeOrNot as -1 for the input 1.
        assertEquals(11, data.getProgress());
        assertEquals("已拒绝", data.getStatus());
        assertEquals("carol", data.getFrMemberName());
        assertEquals(-1, lastCallback(rejected.getId()).getResult());
        assertEquals(-1, log(data).get(1).getAgreeOrNot());

        // a task type that no IWorkFlow bean handles
        DemoTask unhandled = boundTask("buy rugs");
        // With the task type changed to one no IWorkFlow bean returns, a rejection still sets
        // progress 11.
        TestDb.exec("UPDATE fz_workflow_data SET task_type = ? WHERE task_id = ?", "none", unhandled.getId());
        steps.commitWorkflow(step(data(unhandled.getId()), 1, "no"), token);
        assertEquals(11, data(unhandled.getId()).getProgress());

        DemoTask cancelled = boundTask("buy lamps");
        // A cancel with an unknown token logs the creator name System, ends at progress 11 and
        // sends no callback.
        steps.cancelWorkflow(step(data(cancelled.getId()), null, "not needed"), "unknown-token");
        data = data(cancelled.getId());
        assertEquals(11, data.getProgress());
        FzWorkflowDataLog last = log(data).get(1);
        assertEquals("not needed", last.getComments());
        assertEquals("System", last.getCreaterName());
        assertNull(lastCallback(cancelled.getId()));
    }

    @Test
    void bindAndCommitUsesWorkflowOne() {
        TestDb.exec("INSERT IGNORE INTO fz_workflow (id, definition) VALUES (1, ?)", "starter-alice-bob");
        // Second dash-separated segment of workflow 1's definition, the member expected first in
        // the chain.
        String second = TestDb.rows("SELECT definition FROM fz_workflow WHERE id = 1").get(0).get("definition").toString().split("-")[1];
        DemoTask task = new DemoTask();
        task.setName("buy pens");
        task.setId(tasks.save(task));
        // A task with no workflow fields set is bound to workflow 1, and the call returns 2.
        assertEquals(2, tasks.bindAndCommitWorkflow(task, token));
        FzWorkflowData data = data(task.getId());
        assertEquals(1L, data.getFzWorkflowId());
        assertEquals("审批", data.getFzWorkflowName());
        assertEquals(second, data.getFrMemberName());
    }
}
