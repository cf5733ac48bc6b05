package common;

public class UrlConstants {

    /** Package info of the launcher to use; the device id is appended. */
    public static final String PKG_INFO_URL = "http://themes.example.com/api/pkginfo?device_id=";

    /** Items of an online category (101 themes, 102 icons); the category id is appended. */
    public static final String CATEGORY_URL = "http://themes.example.com/api/category?id=";
}
