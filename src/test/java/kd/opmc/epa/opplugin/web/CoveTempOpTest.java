/*
 * Checks that the covetemp operation on two assessment forms reports both as successful and writes
 * nothing. It does this by comparing JSON snapshots of the whole DataStore taken before and after.
 */
package kd.opmc.epa.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class CoveTempOpTest {
    @Test
    void runsThroughAndChangesNothing() {
        DataStore.readJson("{\"epa_assessform\": [{\"id\": 51, \"number\": \"AF51\"}, {\"id\": 52, \"number\": \"AF52\"}]}");
        // Snapshot of all stored data. If it equals the later snapshot, the operation changed no
        // row.
        String before = DataStore.toJson();
        OperationResult result = OperationServiceHelper.executeOperate("covetemp", "epa_assessform",
                new DynamicObject[] {DataStore.load("epa_assessform", 51), DataStore.load("epa_assessform", 52)}, null);
        assertEquals(List.of(51L, 52L), result.getSuccessPkIds());
        assertEquals(before, DataStore.toJson());
    }
}
