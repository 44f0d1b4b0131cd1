/* Stand-in for the platform's class of this name: running approval processes are the store's rows
 * of wf_processinstance, each with its businesskey. */
package kd.bos.servicehelper.workflow;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class WorkflowServiceHelper {
    private static final String PROCESS = "wf_processinstance";

    public static boolean inProcess(String businessKey) {
        return !DataStore.query(PROCESS, new QFilter("businesskey", "=", businessKey)).isEmpty();
    }

    public static void abandonByBusienssKey(String businessKey) {
        DataStore.delete(PROCESS, DataStore.query(PROCESS, new QFilter("businesskey", "=", businessKey)).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }
}
