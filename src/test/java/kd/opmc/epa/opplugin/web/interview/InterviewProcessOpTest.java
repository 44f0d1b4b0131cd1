/*
 * Runs delinterviewer and resetinterview through FormulateScheduleOpTest.run and checks the
 * success ids, the messages keyed by row id, and the stored task, role, flow and object statuses.
 * Every test starts from the store of the activitymanage interview tests, loaded by absolute
 * classpath name. Which refusal an object gets depends on the OP_SOURCE page passed with the
 * reset.
 */
package kd.opmc.epa.opplugin.web.interview;

import static kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.FormulateScheduleOpTest.errors;
import static kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.FormulateScheduleOpTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;

/**
 * Store: the interview store of activitymanage/interview (objects 601-604, tasks 750-755).
 */
class InterviewProcessOpTest {
    private static final String TASK = "epa_interflowrutask";

    @BeforeEach
    void seed() throws IOException {
        // The leading slash makes the name absolute, so the same store.json as InterviewOpTest is
        // read even though this class is in another package.
        try (InputStream in = getClass().getResourceAsStream("/kd/opmc/epa/opplugin/web/activitymanage/interview/store.json")) {
            DataStore.readJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void deleteInterviewerKeepsOneValidHandlerOfTheRole() {
        // Task 751 is deleted and its role 551 set to status "2". Task 752 is refused because it
        // is processed.
        OperationResult result = run(TASK, "delinterviewer", new long[] {751, 752});
        assertEquals(List.of(751L), result.getSuccessPkIds());
        assertNull(DataStore.load(TASK, 751));
        assertEquals("2", DataStore.load("pbs_flowrurole", 551).getString("rolestatus"));
        assertEquals("A P1：处理人-李四 U12当前面谈任务状态为“已处理“，不可删除处理人。", errors(result).get(752L));

        // Task 753 is deleted first, so 754 is then refused because its role must keep one valid
        // handler.
        result = run(TASK, "delinterviewer", new long[] {753, 754});
        assertEquals(List.of(753L), result.getSuccessPkIds());
        assertEquals("B P2：角色至少要保留一个有效的处理人，不能删除。", errors(result).get(754L));

        // the sole handler of a role, selected with a task of another role
        result = run(TASK, "delinterviewer", new long[] {752, 754});
        assertEquals("B P2：处理人-赵六 U14为当前角色下面谈任务的惟一有效处理人，不可删除处理人。", errors(result).get(754L));
    }

    @Test
    void resetRestartsTheInterviewFlow() {
        // From the interviewing page only 601 resets: task 750 gets status "2" and task 752 goes
        // back to "0". Object 602's flow is still starting and 603 is not interviewing.
        OperationResult result = run("epa_interviewobj", "resetinterview", new long[] {601, 602, 603}, "OP_SOURCE=epa_interviewingobj");
        assertEquals(List.of(601L), result.getSuccessPkIds());
        assertEquals("2", DataStore.load(TASK, 750).getString("taskstatus"));
        assertEquals("0", DataStore.load(TASK, 752).getString("taskstatus"));
        Map<Object, String> errors = errors(result);
        assertEquals("B P2：面谈对象的绩效面谈流程正在“启动中”，不能重置流程。", errors.get(602L));
        assertEquals("C P3：面谈对象当前活动状态已不在“面谈中”，不能重置流程。", errors.get(603L));

        // From the interviewed page, object 604 returns to interview status "20", flow 354 to
        // status "1" and task 755 to "2". Object 601 is refused because it is interviewing.
        result = run("epa_interviewobj", "resetinterview", new long[] {604, 601}, "OP_SOURCE=epa_interviewedobj");
        assertEquals(List.of(604L), result.getSuccessPkIds());
        assertEquals("20", DataStore.load("epa_interviewobj", 604).getString("interstatus"));
        assertEquals("1", DataStore.load("pbs_flowruproc", 354).getString("procstatus"));
        assertEquals("2", DataStore.load(TASK, 755).getString("taskstatus"));
        assertEquals("A P1：面谈对象当前活动状态为“面谈中”，无法重置。", errors(result).get(601L));

        // an object without a pre-created interview flow is refused
        assertEquals("B P2：未预创建流程，不能重置流程。", errors(run("epa_interviewobj", "resetinterview", new long[] {602})).get(602L));
    }
}
