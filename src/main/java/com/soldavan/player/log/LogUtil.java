package com.soldavan.player.log;

/**
 * Log tags named after the class that asks for them.
 */
public final class LogUtil {

    private LogUtil() {
    }

    /**
     * The simple name of the calling class (for a nested class, its outer class), e.g. from a
     * static field of AffidavitService it gives "AffidavitService".
     */
    public static String getTag() {
        boolean afterLogUtil = false;
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            String name = element.getClassName();
            if (name.equals(LogUtil.class.getName())) {
                afterLogUtil = true;
                continue;
            }
            if (!afterLogUtil || name.equals(Thread.class.getName())) {
                continue;
            }
            name = name.substring(name.lastIndexOf('.') + 1);
            int nested = name.indexOf('$');
            return nested > 0 ? name.substring(0, nested) : name;
        }
        return "LogUtil";
    }
}
