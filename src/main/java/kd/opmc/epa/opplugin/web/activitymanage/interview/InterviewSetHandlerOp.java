/*
 * Assigns handlers to interview workflow tasks inside an operation validator. It first keeps only
 * the tasks whose evaluation object is still in the joined interview status and whose flow
 * instance is still the task's process. It then decodes the chosen handlers and role ids from a
 * Base64-encoded serialized map in the operation option. Next it calls either the evaluator or the
 * formulator assignment service, chosen by the OP_SOURCE option, and adds an error for each task
 * that service reports as failed.
 */
package kd.opmc.epa.opplugin.web.activitymanage.interview;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

public class InterviewSetHandlerOp extends HRDataBaseOp {

    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService
            .getInstance();

    private static final InterviewObjApplication INTERVIEW_OBJ_APPLICATION  = InterviewObjApplication.getInstance();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only the process reference is added, since the validator reads just the process id and
        // its evaluation object from each task.
        e.getFieldKeys().add("flowruproc");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Holds the bill primary keys of tasks that pass both checks; it limits which
                // tasks are assigned and which ones get result messages.
                Set<Long> existIds = new HashSet<>();
                List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> {
                    return dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                }).collect(Collectors.toList());
                Map<Long, DynamicObject> objMap = INTERVIEW_OBJ_APPLICATION.queryEvalObjById(objIds);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    long procId = dataEntity.getDataEntity().getLong("flowruproc.id");
                    if (!InterStatusEnum.JOINED.getStatus().equals(objDy.getString("interstatus"))) {
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("{0} {1}：该对象已不在待面谈列表，无法设置，请刷新。",
                                        "InterviewSetHandlerOp_0", "opmc-epa-opplugin",
                                        objDy.getString("person.name"), objDy.getString("person.number")));
                    } else if (procId != objDy.getLong("interflowins.id")) {
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("{0} {1}：该对象面谈流程发生变化，无法设置，请刷新。",
                                        "InterviewSetHandlerOp_1", "opmc-epa-opplugin",
                                        objDy.getString("person.name"), objDy.getString("person.number")));

                    } else {
                        existIds.add((Long) dataEntity.getBillPkId());
                    }
                }

                OperateOption option = this.getOption();
                // A Base64 string of a serialized map; the lists under "selectIds" and "handlers"
                // are read from it below.
                String handlerInfo = option.getVariableValue("return_str");
                // Unchecked cast; a key missing from the map yields a null list.
                Map<String, List<Long>> parse = (Map<String, List<Long>>) readHandlerInfo(handlerInfo);
                List<Long> roleIds = parse.get("selectIds");
                List<Long> handlers = parse.get("handlers");
                List<AssignHandlerVO> assignHandlerVOS = new ArrayList<>(10);

                // With no OP_SOURCE set, the default value matches, so the evaluator path runs.
                // That path passes every accepted task id, while the other path passes only the
                // role ids that also passed: selectIds 1, 2, 3 with accepted 2, 3 gives 2, 3.
                if ("epa_setinterviewer".equals(option.getVariableValue("OP_SOURCE", "epa_setinterviewer"))) {
                    assignHandlerVOS = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.setEvaluatorByRoleRuId(new ArrayList<>(existIds), handlers);
                } else {
                    assignHandlerVOS = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.setFormulatorByRoleRuId(
                            roleIds.stream().filter(existIds::contains).collect(Collectors.toList()), handlers);
                }

                // 返回结果
                Map<Long, Tuple<Boolean, String>> resMap =
                        assignHandlerVOS.stream().collect(Collectors.toMap(AssignHandlerVO::getTaskId,
                                task -> new Tuple<>(task.isSucess(), task.getErrorMessage()), (task1, task2) -> task2));

                for (ExtendedDataEntity dataEntity : dataEntities) {
                    long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                    // Only accepted tasks are checked here; a task with no result or with a
                    // successful result gets no message.
                    if (existIds.contains(dataEntity.getBillPkId())) {
                        Tuple<Boolean, String> taskRet = resMap.get(dataEntity.getBillPkId());
                        if ( taskRet != null && !taskRet.item1) {
                            DynamicObject objDy = objMap.get(objId);
                            // The service's error text is appended to the pattern, and the
                            // person's name and number fill {0} and {1}.
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("{0} {1}_：" + taskRet.item2,
                                    "InterviewSetHandlerOp_2", "opmc-epa-opplugin",
                                    objDy.getString("person.name"), objDy.getString("person.number")));
                        }
                    }
                }
            }
        });
    }

    /**
     * Decodes Base64, then deserializes with two limits. resolveClass rejects any class not on the
     * listed collection, string and number types with InvalidClassException, and the filter caps
     * object depth at 5 and array length at 1,000,000. I/O and class errors are rethrown as
     * IllegalArgumentException; malformed Base64 already throws IllegalArgumentException from the
     * decoder.
     */
    private static Object readHandlerInfo(String base64) {
        byte[] bytes = Base64.getDecoder().decode(base64);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                boolean allowed = Arrays.asList("java.util.HashMap", "java.util.LinkedHashMap", "java.util.ArrayList",
                        "java.util.Arrays$ArrayList", "java.lang.String", "java.lang.Long", "java.lang.Number",
                        "[Ljava.lang.Long;", "[Ljava.lang.Object;").contains(name);
                if (!allowed) {
                    throw new InvalidClassException(name, "Unexpected class in handler info");
                }
                return super.resolveClass(desc);
            }
        }) {
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("maxdepth=5;maxarray=1000000"));
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
