/* Stand-in for the host's part, from the command line: runs one operation on rows of a store file.
 *   <store.json> <entity> <operationKey> <id,id,...|rows.json> [name=value ...]
 * Rows are taken by id from the store or, for rows a form hands over (new or edited), from a JSON
 * file holding an array of rows. The name=value pairs become the operation's option variables.
 * It prints each row's messages and the ids that went through, and writes the store back. The
 * current user's id is the system property kd.user.id. */
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperationRunner {
    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: <store.json> <entity> <operationKey> <id,id,...|rows.json> [name=value ...]");
            System.exit(2);
        }
        Path store = Paths.get(args[0]);
        DataStore.readFile(store);
        List<DynamicObject> rows = new ArrayList<>();
        if (args[3].endsWith(".json")) {
            rows.addAll(DataStore.rowsFromJson(args[1], new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8)));
        } else {
            for (String id : args[3].split(",")) {
                DynamicObject row = DataStore.load(args[1], Long.parseLong(id.trim()));
                if (row == null) {
                    System.err.println("no " + args[1] + " row with id " + id);
                    System.exit(2);
                }
                rows.add(row);
            }
        }
        OperateOption option = OperateOption.create();
        for (int i = 4; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            option.setVariableValue(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        OperationResult result = OperationServiceHelper.executeOperate(args[2], args[1], rows.toArray(new DynamicObject[0]), option);
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            System.out.println("row " + info.getPkValue() + " (" + info.getLevel() + "): " + info.getMessage());
        }
        if (result.getMessage() != null) {
            System.out.println("operation stopped: " + result.getMessage());
        }
        System.out.println("went through: " + result.getSuccessPkIds());
        DataStore.writeFile(store);
    }
}
