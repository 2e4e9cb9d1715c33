/*
 * Maps each historical-model constant to the entity key handed to data helpers.
 */
package kd.hr.haos.business.service.adminorg;

/**
 * 行政组织历史模型实体标识
 */
public enum AdminOrgHisDynKey {

    /** 行政组织结构 */
    ADMIN_STRUCT_KEY("haos_adminorgstruct");

    private final String dynKey;

    AdminOrgHisDynKey(String dynKey) {
        this.dynKey = dynKey;
    }

    public String getDynKey() {
        return dynKey;
    }
}
