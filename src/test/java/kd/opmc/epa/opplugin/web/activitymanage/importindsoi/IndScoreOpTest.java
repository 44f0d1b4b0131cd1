/*
 * Saves three imported score rows through the save operation and reads back both the saved rows
 * and the evaluation-area instances. Each row names an object and an indicator. The save fills the
 * row's person and administrative org from that object and writes the score into the entry of that
 * object's instance with the same indicator. Row (102, indicator 72) has no matching entry in
 * instance 202, and no assertion covers it.
 */
package kd.opmc.epa.opplugin.web.activitymanage.importindsoi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class IndScoreOpTest {
    @Test
    void importedScoresGoToTheObjectsIndicatorsAndRowsTakePersonAndOrg() {
        // The inline JSON uses single quotes. Instance 201 of object 101 has entries for
        // indicators 71 and 72; instance 202 of object 102 has only indicator 71.
        DataStore.readJson("{'epa_actevalobj': [{'id': 101, 'person': 501, 'affiliateadminorg': 41}, {'id': 102, 'person': 502, 'affiliateadminorg': 42}],"
                + "'epa_evalareains': [{'id': 201, 'actevalobj': 101, 'indicatorentry': [{'id': 1, 'indicator': 71}, {'id': 2, 'indicator': 72}]},"
                + "{'id': 202, 'actevalobj': 102, 'indicatorentry': [{'id': 3, 'indicator': 71}]}]}");
        DynamicObject[] rows = DataStore.rowsFromJson("epa_importindsoi", "[{'actevalobj': 101, 'indicator': 72, 'score': 85.5},"
                + "{'actevalobj': 102, 'indicator': 71, 'score': 92}, {'actevalobj': 102, 'indicator': 72, 'score': 60}]").toArray(new DynamicObject[0]);
        OperationResult result = OperationServiceHelper.executeOperate("save", "epa_importindsoi", rows, null);

        // Index 1 is the second saved row (object 102) only if success ids keep the input order;
        // that row took person 502 and org 42 from object 102.
        DynamicObject saved = DataStore.load("epa_importindsoi", (Long) result.getSuccessPkIds().get(1));
        assertEquals(502L, saved.getLong("person.id"));
        assertEquals(42L, saved.getLong("affiliateadminorg.id"));
        DynamicObjectCollection first = DataStore.load("epa_evalareains", 201).getDynamicObjectCollection("indicatorentry");
        // Indicator 71 of object 101 received no imported score, so its entry stays null while the
        // indicator 72 entry gets 85.5.
        assertNull(first.get(0).get("score"));
        assertEquals(new BigDecimal("85.5"), first.get(1).getBigDecimal("score"));
        DynamicObjectCollection second = DataStore.load("epa_evalareains", 202).getDynamicObjectCollection("indicatorentry");
        // compareTo is used because BigDecimal.equals also compares scale, so 92 would not equal a
        // stored 92.00.
        assertEquals(0, new BigDecimal(92).compareTo(second.get(0).getBigDecimal("score")));
    }
}
