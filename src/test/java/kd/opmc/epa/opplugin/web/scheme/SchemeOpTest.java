/*
 * Tests the scheme operations: start and stop status, save defaults, deletion guarded by execute
 * schemes, and the number prefix on assessment groups. Save is expected to copy the create org
 * into use org and org, and to give a scheme a default object scope only when it has none. Delete
 * refuses schemes that have an execute scheme, and for the others removes the scheme along with
 * its scope and group. A nested plug-in that refuses every row is bound to delete in one test to
 * show that the cascade runs only for rows that pass all checks.
 */
package kd.opmc.epa.opplugin.web.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

class SchemeOpTest {
    @BeforeEach
    void seed() {
        // Schemes 1 and 2 start stopped with status 20. Scheme 1 has scope 11 and group 12, and
        // scheme 2 has execute scheme 21.
        DataStore.readJson("{\"epa_scheme\": ["
                + "{\"id\": 1, \"number\": \"S1\", \"createorg\": 100, \"schstatus\": \"20\"},"
                + "{\"id\": 2, \"number\": \"S2\", \"createorg\": 100, \"schstatus\": \"20\"}],"
                + "\"epa_objectscope\": [{\"id\": 11, \"number\": \"OS01\", \"scheme\": 1}],"
                + "\"epa_assessgroup\": [{\"id\": 12, \"number\": \"OS01G0\", \"objectscope\": 11, \"scheme\": 1}],"
                + "\"epa_executescheme\": [{\"id\": 21, \"scheme\": 2}]}");
    }

    private static OperationResult run(String entity, String op, DynamicObject... rows) {
        return OperationServiceHelper.executeOperate(op, entity, rows, null);
    }

    @Test
    void startAndStopSetSchemeStatus() {
        run("epa_scheme", "start", DataStore.load("epa_scheme", 1), DataStore.load("epa_scheme", 2));
        // Start sets status 10 on each scheme in the call.
        assertEquals("10", DataStore.load("epa_scheme", 1).getString("schstatus"));
        assertEquals("10", DataStore.load("epa_scheme", 2).getString("schstatus"));
        run("epa_scheme", "stop", DataStore.load("epa_scheme", 2));
        // Stop sets scheme 2 back to 20.
        assertEquals("20", DataStore.load("epa_scheme", 2).getString("schstatus"));
    }

    @Test
    void saveSetsOrgsAndGivesDefaultScopeOnlyWhenNone() {
        DynamicObject scheme = DataStore.rowsFromJson("epa_scheme", "[{\"number\": \"S3\", \"createorg\": 200}]").get(0);
        OperationResult result = run("epa_scheme", "save", scheme);
        long id = (Long) result.getSuccessPkIds().get(0);
        // Both use org and org are copied from create org 200.
        assertEquals(200L, DataStore.load("epa_scheme", id).getLong("useorg.id"));
        assertEquals(200L, DataStore.load("epa_scheme", id).getLong("org.id"));
        List<DynamicObject> scopes = DataStore.query("epa_objectscope", new QFilter("scheme", "=", id));
        // Worked example: the default scope number is the scheme number plus 01, so S3 gives S301.
        assertEquals("S301", scopes.get(0).getString("number"));

        run("epa_scheme", "save", DataStore.load("epa_scheme", 1));
        // Scheme 1 already has scope 11, so saving it adds no second scope.
        assertEquals(1, DataStore.query("epa_objectscope", new QFilter("scheme", "=", 1L)).size());
        // several schemes in one save: each gets its own
        List<DynamicObject> two = DataStore.rowsFromJson("epa_scheme", "[{\"number\": \"S4\", \"createorg\": 200}, {\"number\": \"S5\", \"createorg\": 200}]");
        for (Object saved : run("epa_scheme", "save", two.toArray(new DynamicObject[0])).getSuccessPkIds()) {
            assertEquals(1, DataStore.query("epa_objectscope", new QFilter("scheme", "=", saved)).size());
        }
    }

    @Test
    void deleteRefusesSchemeWithExecuteSchemeAndDeletesTheOthersWithTheirInfo() {
        OperationResult result = run("epa_scheme", "delete", DataStore.load("epa_scheme", 1), DataStore.load("epa_scheme", 2));
        // Scheme 2 is refused because execute scheme 21 references it, and the error carries its
        // pk.
        assertEquals("已创建考核周期执行计划，不可删除。", result.getAllErrorInfo().get(0).getMessage());
        assertEquals(2L, result.getAllErrorInfo().get(0).getPkValue());
        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertNull(DataStore.load("epa_scheme", 1));
        assertNull(DataStore.load("epa_objectscope", 11));
        // Deleting scheme 1 also removes its scope 11 and group 12.
        assertNull(DataStore.load("epa_assessgroup", 12));
        assertEquals("S2", DataStore.load("epa_scheme", 2).getString("number"));
    }

    /** Another plug-in on the delete whose check refuses every row. */
    public static class RefuseOp extends HRDataBaseOp {
        /**
         * Registers one validator that adds the same error to every row of the operation, so no
         * row can pass.
         */
        @Override
        public void onAddValidators(AddValidatorsEventArgs args) {
            args.addValidator(new AbstractValidator() {
                @Override
                public void validate() {
                    for (ExtendedDataEntity row : getDataEntities()) {
                        addErrorMessage(row, "refused");
                    }
                }
            });
        }
    }

    @Test
    void deleteRefusedByAnotherCheckKeepsTheSchemeInfo() {
        // The operation's plug-in binding list is shared metadata, so the extra plug-in is removed
        // in finally.
        List<String> binding = EntityMetadataCache.getDataEntityType("epa_scheme").getOperation("delete");
        binding.add(RefuseOp.class.getName());
        try {
            assertEquals(List.of(), run("epa_scheme", "delete", DataStore.load("epa_scheme", 1)).getSuccessPkIds());
        } finally {
            binding.remove(RefuseOp.class.getName());
        }
        // Scope and group keep their link to scheme 1, so no related data is deleted when the
        // delete is refused.
        assertEquals(1L, DataStore.load("epa_objectscope", 11).getLong("scheme.id"));
        assertEquals(1L, DataStore.load("epa_assessgroup", 12).getLong("scheme.id"));
    }

    @Test
    void groupNumberGetsScopePrefixOnlyWhenNew() {
        DynamicObject group = DataStore.rowsFromJson("epa_assessgroup", "[{\"number\": \"G1\", \"objectscope\": 11}]").get(0);
        long id = (Long) run("epa_assessgroup", "save", group).getSuccessPkIds().get(0);
        // Worked example: new group G1 in scope OS01 is stored as OS01G1.
        assertEquals("OS01G1", DataStore.load("epa_assessgroup", id).getString("number"));
        run("epa_assessgroup", "save", DataStore.load("epa_assessgroup", 12));
        // Saving existing group 12 keeps OS01G0 without adding the prefix again.
        assertEquals("OS01G0", DataStore.load("epa_assessgroup", 12).getString("number"));
    }
}
