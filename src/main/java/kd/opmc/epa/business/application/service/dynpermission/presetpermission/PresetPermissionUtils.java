/*
 * Creates default-permission content area entries for the areas configured on an assessment form.
 * The form's area configuration rows are walked in order and the summary area is skipped. Each
 * remaining area gets an entry whose modify and display flags and settings come from
 * PermissionAreaMap, looked up by a node-level key from MapKeyUtils.
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.permission.utils.PermissionAreaMap;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

/**
 * 预置的动态权限
 */
public class PresetPermissionUtils {
    private static final HRBaseServiceHelper ASSESS_FORM_HELPER = new HRBaseServiceHelper("epa_assessform");

    private PresetPermissionUtils() {
    }

    /**
     * 考核表配置的内容区域（汇总信息区除外）按默认权限生成，顺序接在该节点已有区域之后
     */
    public static List<ContentAreaEntry> processResultAndCompleteContentAreaExcludeSummary(DynamicPermissionConfigVO config,
                                                                                          long assessFormId, Long activityNodeId) {
        List<ContentAreaEntry> areaEntries = new ArrayList<>(10);
        DynamicObject assessForm = ASSESS_FORM_HELPER.queryOne(assessFormId);
        // An unknown form id yields an empty list rather than an error.
        if (assessForm == null) {
            return areaEntries;
        }
        // Numbering continues after the highest seq already present for this node, and entries
        // with no seq are ignored. With existing seqs 1 and 3, new entries get 4, 5 and so on; a
        // node with no entries starts at 1.
        int seq = config.getContentAreaEntriesMap().getOrDefault(activityNodeId, Collections.emptyList()).stream()
                .map(ContentAreaEntry::getSeq).filter(Objects::nonNull).mapToInt(Integer::intValue).max().orElse(0);
        for (DynamicObject areaConf : assessForm.getDynamicObjectCollection("areaconfentry")) {
            long areaRegId = areaConf.getLong("areareg.id");
            if (areaRegId == PermissionAreaMap.SUMMARY_AREA_ID) {
                continue;
            }
            // Role and instance parts are 0, so the defaults depend only on the node and the area
            // registration.
            String key = MapKeyUtils.getAreaCombineKey(activityNodeId, 0L, areaRegId, 0L);
            ContentAreaEntry areaEntry = new ContentAreaEntry();
            areaEntry.setAreapageInsname(areaConf.getString("areareg.name"));
            areaEntry.setAreapageInsId(areaConf.getLong("id"));
            areaEntry.setAreapageId(areaRegId);
            areaEntry.setSeq(++seq);
            areaEntry.setAreaModify(PermissionAreaMap.getAreaUpdate(key));
            areaEntry.setAreaDisplay(PermissionAreaMap.getAreaDisplay(key));
            areaEntry.setAreaDisplaySetting(PermissionAreaMap.getAreaDisplayMapValue(key));
            areaEntry.setAreaUpdateSetting(PermissionAreaMap.getAreaUpdateMapValue(key));
            areaEntries.add(areaEntry);
        }
        return areaEntries;
    }
}
