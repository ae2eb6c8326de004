package app.api;

public class ApiRequestTask {
    public static String baseUrl = "";
    public static String publicIp = "";
    public static String mobileModel = "";
    public static String errorResponse = "";
    public static String enabledValue = "200";
    public static String disabledValue = "100";
}
