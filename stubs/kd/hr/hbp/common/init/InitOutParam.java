/*
 * Stand-in for the HR base platform's init out-param: error messages and success ids by init
 * key, and the ids a step handled.
 */
package kd.hr.hbp.common.init;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class InitOutParam {
    private final Map<Long, String> errorMsgs = new LinkedHashMap<>();
    private final Map<Long, String> successMsgs = new LinkedHashMap<>();
    private final Set<Long> handleIdSet = new LinkedHashSet<>();

    public void addErrorMsg(Long initKey, String msg) {
        errorMsgs.put(initKey, msg);
    }

    /** Records the init key's saved id (null before a save); the message is not kept. */
    public void addSuccessMsg(Long initKey, String id, String msg) {
        successMsgs.put(initKey, id);
    }

    public Map<Long, String> getErrorMsgs() {
        return errorMsgs;
    }

    public Map<Long, String> getSuccessMsgs() {
        return successMsgs;
    }

    public Set<Long> getHandleIdSet() {
        return handleIdSet;
    }
}
