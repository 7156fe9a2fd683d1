/*
 * Stand-in for the platform's coding rule service: unique, increasing bill numbers per entity.
 */
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.store.DataStore;

public final class CodeRuleServiceHelper {
    private CodeRuleServiceHelper() {
    }

    public static CodeRuleInfo getCodeRule(String entity, DynamicObject bill, String orgId) {
        return new CodeRuleInfo(entity);
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject bill) {
        return DataStore.nextNumber(codeRule.getEntity());
    }
}
