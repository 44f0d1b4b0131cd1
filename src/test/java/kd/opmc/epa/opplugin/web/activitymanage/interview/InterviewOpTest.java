/*
 * Runs the interview-task operations (set, adjust, return, push) through the static helpers of
 * FormulateScheduleOpTest against a DataStore reseeded from this package's store.json before every
 * test. Each test passes return_str, select_size or reason options and then checks the success
 * ids, the messages keyed by row id, and task fields read back as text.
 */
package kd.opmc.epa.opplugin.web.activitymanage.interview;

import static kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.FormulateScheduleOpTest.errors;
import static kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.FormulateScheduleOpTest.reminders;
import static kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.FormulateScheduleOpTest.returnStr;
import static kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.FormulateScheduleOpTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Store (store.json): interview objects 601/602 interviewing, 603 to be interviewed, 604 interviewed;
 * interview tasks 750-755; user 14 disabled.
 */
class InterviewOpTest {
    /**
     * Entity of the interview tasks, read by task and by the role query in the first test.
     */
    static final String TASK = "epa_interflowrutask";

    @BeforeEach
    void seed() throws IOException {
        // A class literal makes the name resolve in this class's package. InterviewProcessOpTest
        // loads the same file by its absolute classpath name.
        try (InputStream in = InterviewOpTest.class.getResourceAsStream("store.json")) {
            DataStore.readJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns the field as text, so handler 15 reads as "15".
     */
    static String task(long id, String field) {
        return DataStore.load(TASK, id).getString(field);
    }

    @Test
    void setInterviewerGivesTheRoleOneTaskPerHandler() {
        // Only role 553 passes and gets one task per handler in handler order, each with status
        // "0". Role 551 is refused because its object is not on the to-be-interviewed list.
        OperationResult result = run("pbs_flowrurole", "setinterviewer", new long[] {553, 551}, returnStr(List.of(553L, 551L), List.of(12L, 15L)));
        assertEquals(List.of(553L), result.getSuccessPkIds());
        assertEquals(List.of("12:0", "15:0"), DataStore.query(TASK, new QFilter("flowrurole", "=", 553L)).stream()
                .map(t -> t.getLong("handler.id") + ":" + t.getString("taskstatus")).collect(Collectors.toList()));
        assertEquals("A P1：该对象已不在待面谈列表，无法设置，请刷新。", errors(result).get(551L));

        // from another page the handlers go by the selected roles: a refused role keeps its tasks
        run("pbs_flowrurole", "setinterviewer", new long[] {551}, returnStr(List.of(551L), List.of(13L)), "OP_SOURCE=epa_interviewdetail");
        assertEquals("11", task(751, "handler.id"));
    }

    @Test
    void adjustHandsTheTaskToTheNewInterviewer() {
        // Task 751 moves to user 15 and view lock 1 is deleted. Task 755 is refused because its
        // object is no longer interviewing.
        OperationResult result = run(TASK, "adjustinterviewer", new long[] {751, 755}, "select_size=2", returnStr(List.of(751L, 755L), List.of(15L)));
        assertEquals(List.of(751L), result.getSuccessPkIds());
        assertEquals("15", task(751, "handler.id"));
        assertNull(DataStore.load("pbs_taskviewlock", 1));
        assertEquals("D P4：面谈对象当前面谈状态已不在“面谈中”，不能调整处理人。", errors(result).get(755L));
        // Disabled user 14 is refused as the new handler.
        result = run(TASK, "adjustinterviewer", new long[] {753}, "select_size=1", returnStr(List.of(753L), List.of(14L)));
        assertEquals("B P2：新的处理人不存在或已禁用。", errors(result).get(753L));
    }

    @Test
    void returnSendsProcessedTasksBack() {
        // Only processed task 752 is returned: it gets status "2", the reason, and the removal of
        // view lock 2. Task 751 is refused because it is still pending.
        OperationResult result = run(TASK, "returninterview", new long[] {751, 752}, "reason=记录不全");
        assertEquals(List.of(752L), result.getSuccessPkIds());
        assertEquals("2", task(752, "taskstatus"));
        assertEquals("记录不全", task(752, "returnreason"));
        assertNull(DataStore.load("pbs_taskviewlock", 2));
        assertEquals("A P1：张三任务状态处于“待处理”不能退回。", errors(result).get(751L));
    }

    @Test
    void pushRemindsHandlersAndReportsTheOthers() {
        // Only task 751 is reminded, to user 11. Task 752 is already processed, 754 belongs to
        // disabled user 14, and 755's object is not interviewing.
        OperationResult result = run(TASK, "interviewpush", new long[] {751, 752, 754, 755});
        assertEquals(List.of(751L), result.getSuccessPkIds());
        assertEquals(List.of("751-11"), reminders());
        // The disabled handler's task is set to status "7" as well as being refused.
        assertEquals("7", task(754, "taskstatus"));
        Map<Object, String> errors = errors(result);
        assertEquals("面谈对象-A P1：处理人-李四在当前节点的面谈任务处在“已处理”，不能催办。", errors.get(752L));
        assertEquals("面谈对象-B P2：处理人-赵六已经被禁用，任务状态变更为“已挂起”，不能催办。", errors.get(754L));
        assertEquals("D P4：面谈对象当前面谈状态已不在“面谈中”，不能催办。", errors.get(755L));
    }
}
