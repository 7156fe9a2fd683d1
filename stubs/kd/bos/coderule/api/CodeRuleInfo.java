/*
 * Stand-in for the platform's coding rule: the entity whose bills it numbers.
 */
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String entity;

    public CodeRuleInfo(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }
}
