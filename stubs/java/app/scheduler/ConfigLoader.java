package app.scheduler;

/*
 * Stand-in (dual-sim SDK internals, not served): keeps the configs it is given (null resets them).
 */
public class ConfigLoader {
    private static Object primaryConfig;
    private static Object secondaryConfig;

    public static void setPrimaryConfig(Object config) {
        primaryConfig = config;
    }

    public static void setSecondaryConfig(Object config) {
        secondaryConfig = config;
    }
}
