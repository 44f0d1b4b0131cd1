/*
 * Runs save and next on single assessment-form rows, and save on two norm-area configs, against a
 * small fixed store. It checks the messages produced by the score-limit, area-sum, weight-limit
 * and overall-level rules, and whether a form save writes its score system onto the norm configs.
 * form builds each form row from a fields fragment plus one entry per config, messages flattens
 * the result's messages in order, and normalConfSave passes form settings as option variables.
 */
package kd.opmc.epa.opplugin.web.assessform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class AssessFormOpTest {
    @BeforeEach
    void seed() {
        // Score system 1 spans 0–100 and score system 2 spans 1–5. Level 1 maps only score system
        // 1. Configs 101/102/103 have area scores 60/40/30 and weights 40/60/30; only 103 has no
        // score system.
        DataStore.readJson("""
            {"epa_scoresystem": [{"id": 1, "maxscore": 100, "minscore": 0}, {"id": 2, "maxscore": 5, "minscore": 1}],
             "epa_perflevel": [{"id": 1, "scoremapentryentity": [{"id": 11, "scoresystem": 1}]}],
             "epa_areareg": [{"id": 1, "number": "epa_normindctrarea"}, {"id": 2, "number": "epa_otherarea"}],
             "epa_normalareaconf": [{"id": 101, "areacustname": "业绩区", "areascore": 60, "weight": 40, "scoresystem": 2},
                                    {"id": 102, "areacustname": "能力区", "areascore": 40, "weight": 60, "scoresystem": 1},
                                    {"id": 103, "areacustname": "其他区", "areascore": 30, "weight": 30}]}""");
    }

    /** A form over the given norm configs (area 1 = norm area, area 2 = another area). */
    private static DynamicObject form(String fields, long... confs) {
        StringBuilder entries = new StringBuilder();
        for (long conf : confs) {
            // A comma goes before every entry but the first. Config 103 is placed in area 2 and
            // every other config in area 1, so form(f, 101, 103) gives [{"areareg": 1, "areaconf":
            // 101},{"areareg": 2, "areaconf": 103}], and no configs give an empty array.
            entries.append(entries.length() == 0 ? "" : ",").append("{\"areareg\": ").append(conf == 103 ? 2 : 1).append(", \"areaconf\": ").append(conf).append('}');
        }
        return DataStore.rowsFromJson("epa_assessform", "[{" + fields + ", \"areaconfentry\": [" + entries + "]}]").get(0);
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    private static OperationResult run(String op, DynamicObject row) {
        // The option is null, so these runs carry no variables, unlike normalConfSave.
        return OperationServiceHelper.executeOperate(op, "epa_assessform", new DynamicObject[] {row}, null);
    }

    @Test
    void saveOfWeightedFormConsistentWithAreaGivesNormConfigsItsScoreSystem() {
        // Weighted and consistent with the area settings, the save writes the form's score system
        // 1 onto norm-area config 101, which had 2. Config 103 in the other area keeps no score
        // system, read as 0.
        OperationResult result = run("save", form("\"scorecalcway\": \"2\", \"scoresystem\": 1, \"consistentwitharea\": \"1\"", 101, 102, 103));
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals(1L, DataStore.load("epa_normalareaconf", 101).getLong("scoresystem.id"));
        assertEquals(0L, DataStore.load("epa_normalareaconf", 103).getLong("scoresystem.id"));

        run("save", form("\"scorecalcway\": \"2\", \"scoresystem\": 2, \"consistentwitharea\": \"0\"", 101, 102));
        // With consistentwitharea "0" the form's score system 2 is not written, and config 101
        // keeps the 1 written by the step above.
        assertEquals(1L, DataStore.load("epa_normalareaconf", 101).getLong("scoresystem.id"));
        // a nonzero areaconfnew is the entry's config in effect: that one follows the form
        run("save", DataStore.rowsFromJson("epa_assessform", "[{\"scorecalcway\": \"2\", \"scoresystem\": 2, \"consistentwitharea\": \"1\", \"areaconfentry\": ["
                + "{\"areareg\": 1, \"areaconf\": 101, \"areaconfnew\": 102}, {\"areareg\": 1, \"areaconf\": 101}]}]").get(0));
        // Config 102 is named only as the areaconfnew of the first entry, yet it receives score
        // system 2.
        assertEquals(2L, DataStore.load("epa_normalareaconf", 102).getLong("scoresystem.id"));
    }

    @Test
    void scoreLimitsMustCoverTheScoreSystemOnSaveAndNext() {
        assertEquals(List.of("‘评估表限制最高分’的分值需高于等于‘评分分制’下的最高分值。", "‘评估表限制最低分’的分值需低于等于‘评分分制’下的最低分值。"),
                messages(run("next", form("\"scoresystem\": 1, \"evasumlimit\": \"1\", \"limitmaxscore\": 90, \"limitminscore\": 10"))));
        assertEquals(List.of("请填写“评估表限制最高分”。", "‘评估表限制最高分’的分值需高于等于‘评分分制’下的最高分值。",
                "‘评估表限制最低分’的分值需低于等于‘评分分制’下的最低分值。", "“评估表限制最低分”需小于等于“评估表限制最高分”。"),
                messages(run("save", form("\"scoresystem\": 1, \"evasumlimit\": \"1\", \"limitmaxscore\": 0, \"limitminscore\": 5", 101, 102))));
    }

    @Test
    void normScoresAndWeightsMustAddUpOnSave() {
        // Score mode passes although the three area scores add to 130, while 101 and 102 alone add
        // to 60 + 40 = 100. With 101 alone, 60 is not 100 and save is refused.
        assertEquals(List.of(), messages(run("save", form("\"scorecalcway\": \"1\", \"scoresystem\": 1", 101, 102, 103))));
        assertEquals(List.of("整单分值和需要等于评分分制基准最高分，请重新设置区域分值。"),
                messages(run("save", form("\"scorecalcway\": \"1\", \"scoresystem\": 1", 101))));
        assertEquals(List.of("整单区域权重和需为100%，请重新设置区域权重。"),
                messages(run("save", form("\"scorecalcway\": \"2\", \"scoresystem\": 1, \"consistentwitharea\": \"1\"", 102))));
        assertEquals(List.of("整单区域权重和需小于等于“评估表单制定权重限制最高比例”：120.0，大于等于100.0。"),
                messages(run("save", form("\"scorecalcway\": \"2\", \"scoresystem\": 1, \"evasumlimit\": \"2\", \"limitmaxratio\": 120, \"numaccuracy\": \"1\"", 102))));
        assertEquals(List.of("整单区域权重和需小于等于“评估表单制定权重限制最高比例”：120.5，大于等于100。"),
                messages(run("save", form("\"scorecalcway\": \"2\", \"scoresystem\": 1, \"evasumlimit\": \"2\", \"limitmaxratio\": 120.5", 102))));
        DynamicObject conf = DataStore.load("epa_normalareaconf", 101);
        // Clearing config 101's score system makes the next save ask for it, naming the area by
        // its custom name.
        conf.set("scoresystem", null);
        DataStore.save("epa_normalareaconf", new DynamicObject[] {conf});
        assertEquals(List.of("请填写业绩区的评分分制。"),
                messages(run("save", form("\"scorecalcway\": \"2\", \"scoresystem\": 1, \"consistentwitharea\": \"0\"", 101, 102))));
    }

    @Test
    void saveRefusesOverallLevelWithoutTheFormsScoreSystemWhenCalculated() {
        assertEquals(List.of("无法支持计算总等级，需要选取与评分分制对应的总评等级。"),
                messages(run("save", form("\"scorecalcway\": \"2\", \"scoresystem\": 2, \"sumperflevel\": 1, \"issupcalcsum\": true", 101, 102))));
        assertEquals(List.of(), messages(run("save", form("\"scorecalcway\": \"2\", \"scoresystem\": 2, \"sumperflevel\": 1, \"issupcalcsum\": false", 101, 102))));
        assertEquals(List.of(), messages(run("save", form("\"scorecalcway\": \"2\", \"scoresystem\": 1, \"sumperflevel\": 1, \"issupcalcsum\": true", 101, 102))));
    }

    @Test
    void normConfigSaveChecksScoreOrWeightAgainstTheFormsLimits() {
        // With maxScore 50, only config 101's score of 60 exceeds it, so one message results.
        assertEquals(List.of("区域分值需要小于等于评分分制基准最高分，请重新设置区域分值。"), normalConfSave("scorecalcway=1", "maxScore=50"));
        // With a ratio of 50, only config 102's weight of 60 exceeds it. With 50.55 the message
        // shows 50.55 even under numaccuracy "1".
        assertEquals(List.of("区域权重已超过50%，请重新设置该区域权重值。"), normalConfSave("scorecalcway=2", "evasumlimit=2", "limitmaxratio=50", "numaccuracy=2"));
        assertEquals(List.of("区域权重已超过50.55%，请重新设置该区域权重值。"), normalConfSave("scorecalcway=2", "evasumlimit=2", "limitmaxratio=50.55", "numaccuracy=1"));
        // Under weight limit "0" no ratio check applies, and 102's weight is saved unchanged at
        // 60.
        assertEquals(List.of(), normalConfSave("scorecalcway=2", "evasumlimit=0", "limitmaxratio=50"));
        assertEquals(60L, DataStore.load("epa_normalareaconf", 102).getLong("weight"));
    }

    private static List<String> normalConfSave(String... variables) {
        OperateOption option = OperateOption.create();
        for (String v : variables) {
            // Variables are split on the first '=', as in FormulateScheduleOpTest.run.
            option.setVariableValue(v.substring(0, v.indexOf('=')), v.substring(v.indexOf('=') + 1));
        }
        DynamicObject[] rows = {DataStore.load("epa_normalareaconf", 101), DataStore.load("epa_normalareaconf", 102)};
        return messages(OperationServiceHelper.executeOperate("save", "epa_normalareaconf", rows, option));
    }
}
