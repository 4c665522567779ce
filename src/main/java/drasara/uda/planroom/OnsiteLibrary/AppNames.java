package drasara.uda.planroom.OnsiteLibrary;

/**
 * The string names of the apps.
 */

public class AppNames {


    /**
     * Each value is spelled exactly like its field name, so the string passed as the appName
     * parameter matches the constant's name.
     */
    public static String PLANROOM = "PLANROOM";
    public static String DIALOG = "DIALOG";
    public static String PLANROOM_PRO = "PLANROOM_PRO";
    public static String FILES = "FILES";
    public static String PHOTO = "PHOTO";
    public static String VIDEO = "VIDEO";

    public static String LOGGING = "LOGGING";
    public static String CALENDAR = "CALENDAR";
    public static String TODO = "TODO";

    public static String PUNCH_LIST = "PUNCH_LIST";


    public static String PUNCH_LIST_PRO = "PUNCH_LIST_PRO";
    public static String LOGGING_PRO = "LOGGING_PRO";
    public static String CALENDAR_PRO = "CALENDAR_PRO";

    public static String GAMEPLAN = "GAMEPLAN";

}
