/*
 * Holds the fixed platform root org id, which the root init tests expect as the root's boid.
 */
package kd.hr.haos.common.util;

/**
 * 平台根组织工具类
 */
public class PlatformRootUtils {

    private static final long PLATFORM_ROOT_ID = 100000L;

    /**
     * 平台根组织id
     *
     * @return 100000
     */
    public static long getLongRootIdOfPlatform() {
        return PLATFORM_ROOT_ID;
    }
}
