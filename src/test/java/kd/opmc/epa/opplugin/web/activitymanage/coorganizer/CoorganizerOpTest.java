/*
 * Checks the save operation for co-organizer evaluations. A new row whose business field lists
 * several lines is split into one row per line, and attachments bound to the saved row are copied
 * to each split row. A co-organizer may not evaluate the same line twice. save builds unsaved rows
 * from JSON and passes them to the operation.
 */
package kd.opmc.epa.opplugin.web.activitymanage.coorganizer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class CoorganizerOpTest {
    @BeforeEach
    void seed() {
        // 附件 701 已绑定到新评价将得到的 id 705（拆出的两条先保存为 703、704）
        DataStore.readJson("{'bos_user': [{'id': 81, 'name': '王协办'}, {'id': 82, 'name': '赵协办'}],"
                + "'epa_actevalobj': [{'id': 101}],"
                + "'epa_coorganizer': [{'id': 601, 'actevalobj': 101, 'coorganizer': 82, 'business': '销售', 'thisbusiness': '销售'}],"
                + "'epa_coorgattach': [{'id': 701, 'coorganizer': 705, 'name': '说明.docx'}, {'id': 702, 'coorganizer': 601, 'name': '旧.pdf'}]}");
    }

    private static OperationResult save(String rowJson) {
        return OperationServiceHelper.executeOperate("save", "epa_coorganizer",
                DataStore.rowsFromJson("epa_coorganizer", rowJson).toArray(new DynamicObject[0]), null);
    }

    @Test
    void newEvaluationIsSplitPerBusinessLineAndAttachmentsFollow() {
        // The empty part between the two commas is dropped, which leaves three lines. Only 705,
        // the id of the row passed in, is reported as a success, even though more rows are
        // written.
        OperationResult result = save("[{'actevalobj': 101, 'coorganizer': 81, 'business': '销售,,回款,服务'}]");
        assertEquals(List.of(705L), result.getSuccessPkIds());
        List<DynamicObject> rows = DataStore.query("epa_coorganizer", new QFilter("coorganizer", "=", 81L));
        // Co-organizer 81 ends up with three rows, one per line.
        assertEquals(List.of("回款", "服务", "销售"), rows.stream().map(r -> r.getString("thisbusiness")).collect(Collectors.toList()));
        for (long id : new long[] {703L, 704L}) {
            List<DynamicObject> attachments = DataStore.query("epa_coorgattach", new QFilter("coorganizer", "=", id));
            assertEquals("说明.docx", attachments.get(0).getString("name"));
            // Exactly one copy each: 702, which is tied to row 601, is not copied.
            assertEquals(1, attachments.size());
        }
    }

    @Test
    void duplicateLineOfTheSameCoorganizerIsRefusedButEditingItselfIsNot() {
        // 服务 is new for co-organizer 82, but 销售 clashes with row 601, so the whole save is refused
        // and the store still holds one row.
        OperationResult result = save("[{'actevalobj': 101, 'coorganizer': 82, 'business': '服务,销售'}]");
        assertEquals("协组人“赵协办”已评价过业务线“销售”，不可重复评价。", result.getAllErrorInfo().get(0).getMessage());
        assertEquals(1, DataStore.query("epa_coorganizer").size());

        // Re-saving 601 with its own line passes, so the duplicate check does not count the row
        // being edited.
        DynamicObject existing = DataStore.load("epa_coorganizer", 601);
        existing.set("comment", "修改");
        assertEquals(List.of(601L), OperationServiceHelper.executeOperate("save", "epa_coorganizer", new DynamicObject[] {existing}, null)
                .getSuccessPkIds());
    }
}
