/*
 * Checks the confirmcomplete, confirmdisagree and confirmterminate operations on evaluation
 * objects. Before each test the store is seeded and the current user is set to 1001. Each
 * operation that changes an object also writes a history record created by the current user, and
 * that is how newRecord tells the new record apart from the seeded ones. vals compares several
 * fields in one assertion by joining their string values. pbs_message rows show who was notified.
 */
package kd.opmc.epa.opplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class ConfirmOpTest {
    @BeforeEach
    void seed() {
        // newRecord filters on creator 1001, so this id must match it. The seeded records use
        // creators 2001 to 2003 and never match.
        RequestContext.get().setCurrUserId(1001L);
        // Object 111 belongs to activity 51, which has three time plan entries; 112 belongs to
        // activity 52, which has five. Both sit at node index 3 with nodestatus 10, while 113
        // already has nodestatus 30. Object 111 has two node-3 records, from 2002 and then the
        // later one from 2001, plus a later record from 2003 at node 2.
        DataStore.readJson("{\"epa_activity\": [{\"id\": 51, \"timeplanentry\": [{\"id\": 1}, {\"id\": 2}, {\"id\": 3}]},"
                + "{\"id\": 52, \"timeplanentry\": [{\"id\": 4}, {\"id\": 5}, {\"id\": 6}, {\"id\": 7}, {\"id\": 8}]}],"
                + "\"epa_actevalobj\": ["
                + "{\"id\": 111, \"activity\": 51, \"assessnode\": 3, \"nodestatus\": \"10\", \"nodeindex\": 3, \"assessstaus\": \"20\", \"assessperiod\": \"2024M01\", \"assessyear\": 2024, \"fsop\": 90, \"flop\": \"A\", \"perforg\": 81, \"description\": \"有异议\"},"
                + "{\"id\": 112, \"activity\": 52, \"assessnode\": 3, \"nodestatus\": \"10\", \"nodeindex\": 3, \"assessstaus\": \"20\", \"fsop\": 80},"
                + "{\"id\": 113, \"activity\": 52, \"assessnode\": 3, \"nodestatus\": \"30\", \"nodeindex\": 3, \"assessstaus\": \"20\"}],"
                + "\"epa_activityobjrecord\": ["
                + "{\"id\": 201, \"actevalobj\": 111, \"assessnode\": 3, \"nodestatus\": \"10\", \"creator\": 2002, \"createtime\": \"2024-02-01 09:00:00\"},"
                + "{\"id\": 202, \"actevalobj\": 111, \"assessnode\": 3, \"nodestatus\": \"10\", \"creator\": 2001, \"createtime\": \"2024-02-03 09:00:00\"},"
                + "{\"id\": 203, \"actevalobj\": 111, \"assessnode\": 2, \"nodestatus\": \"30\", \"creator\": 2003, \"createtime\": \"2024-02-05 09:00:00\"},"
                + "{\"id\": 204, \"actevalobj\": 112, \"assessnode\": 3, \"nodestatus\": \"10\", \"creator\": 2002, \"createtime\": \"2024-02-02 09:00:00\"}]}");
    }

    private static OperationResult run(String op, long... ids) {
        // Rows are loaded fresh for each call, so every run sees what earlier runs saved.
        DynamicObject[] rows = java.util.Arrays.stream(ids).mapToObj(id -> DataStore.load("epa_actevalobj", id)).toArray(DynamicObject[]::new);
        return OperationServiceHelper.executeOperate(op, "epa_actevalobj", rows, null);
    }

    private static String vals(DynamicObject row, String names) {
        // Each field is read with getString and the values are joined by single spaces. A null
        // field therefore shows up as the text null, which the completed-object check relies on.
        return java.util.Arrays.stream(names.split(" ")).map(row::getString).collect(Collectors.joining(" "));
    }

    private static DynamicObject obj(long id) {
        return DataStore.load("epa_actevalobj", id);
    }

    private static DynamicObject newRecord(long evalObjId) {
        // Requires exactly one new record, so a second record for the same object within a test
        // would fail here.
        List<DynamicObject> records = DataStore.query("epa_activityobjrecord", new QFilter("actevalobj", "=", evalObjId), new QFilter("creator", "=", 1001L));
        assertEquals(1, records.size());
        return records.get(0);
    }

    @Test
    void completeConfirmsTheResultAndCompletesTheAssessmentAtTheLastNode() {
        // In this batch only 112 changes. Object 111 keeps nodestatus 10 and gets no record, as
        // the later newRecord(111) count of one shows.
        run("confirmcomplete", 112, 111);
        assertEquals("3 30 3 20 CFSOP", vals(obj(112), "assessnode.id nodestatus nodeindex assessstaus fsopsource"));
        assertEquals("10", obj(111).getString("nodestatus"));
        DynamicObject record = newRecord(112);
        // The record copies 112's new node values and puts its fsop of 80 into ose; starttype is
        // expected to be 20.
        assertEquals("3 30 3 20 80", vals(record, "assessnode.id nodestatus nodeindex starttype ose"));

        // Run alone, 111 has its assessment completed. Its activity has three plan entries and its
        // node index is 3.
        run("confirmcomplete", 111);
        DynamicObject last = obj(111);
        // The assess node, nodestatus and nodeindex are all null once the assessment is complete.
        assertEquals("30 null null null", vals(last, "assessstaus assessnode nodestatus nodeindex"));
        assertTrue(last.getDate("completetime") != null);
        // The completion record takes the period, year, activity, performance org and flop value A
        // from object 111, the last of these into ole.
        assertEquals("3 2024M01 2024 51 81 A", vals(newRecord(111), "nodeindex assessperiod assessyear activity.id perforg.id ole"));
    }

    @Test
    void disagreeMovesToAppealWritesRecordAndNotifiesTheLastConfirmer() {
        // Disagree keeps node 3 and index 3 but sets nodestatus 20, copies the object's
        // description into the record and sends one message.
        OperationResult result = run("confirmdisagree", 111);
        assertEquals(List.of(111L), result.getSuccessPkIds());
        assertEquals("3 20 3", vals(obj(111), "assessnode.id nodestatus nodeindex"));
        assertEquals("20 有异议", vals(newRecord(111), "nodestatus description"));
        List<DynamicObject> messages = DataStore.query("pbs_message");
        assertEquals(1, messages.size());
        // The receiver is 2001, who created the later of 111's two node-3 records. The record from
        // 2003 is later still but belongs to node 2, so it is passed over.
        assertEquals("2001 1802964291129850880 结果确认-不认同 epa_actevalobj 111", vals(messages.get(0), "receiver.id msgconfig title bizentity bizid"));

        // 113, with nodestatus 30, is refused, and 112 in the same batch is left at nodestatus 10
        // with no further message sent.
        OperationResult refused = run("confirmdisagree", 113, 112);
        assertEquals("仅处理确认状态为【确认中】的记录。", refused.getAllErrorInfo().get(0).getMessage());
        assertEquals("10", obj(112).getString("nodestatus"));
        assertEquals(1, DataStore.query("pbs_message").size());
    }

    @Test
    void terminateMarksConfirmingObjectTerminatedAndLeavesOthersAlone() {
        // Terminate sets nodestatus 40 on both the object and its new record, and it messages
        // 2002, who created 112's only earlier record.
        run("confirmterminate", 112);
        assertEquals("3 40", vals(obj(112), "assessnode.id nodestatus"));
        assertEquals("3 40", vals(newRecord(112), "assessnode.id nodestatus"));
        DynamicObject message = DataStore.query("pbs_message").get(0);
        assertEquals("2002 结果确认-已终止", vals(message, "receiver.id title"));

        // 113, with nodestatus 30, is left as it was: no status change, no message and no record.
        run("confirmterminate", 113);
        assertEquals("30", obj(113).getString("nodestatus"));
        assertEquals(1, DataStore.query("pbs_message").size());
        assertTrue(DataStore.query("epa_activityobjrecord", new QFilter("actevalobj", "=", 113L)).isEmpty());
    }
}
