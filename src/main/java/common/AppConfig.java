/*
 * Mutable static settings read across the app. Host.startApp puts INITVALUE and USER_AGENT back to
 * these start values.
 */
package common;

public class AppConfig {
    public static boolean INITVALUE = false;
    public static String USER_AGENT = null;
    public static String SHOP_ID = "YOUR_SHOP_ID";
    public static String BASE_URL = "https://shop.example/";
}
