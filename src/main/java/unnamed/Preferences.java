package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;

/** The capture settings: consent, overlay, demoCount and each source's account. */
public final class Preferences {
  /** The supported apps, package to label, in display order. */
  public static final LinkedHashMap<String, String> SOURCES = new LinkedHashMap<>();

  static {
    SOURCES.put("com.bca", "BCA mobile");
    SOURCES.put("id.bmri.livin", "Livin' by Mandiri");
    SOURCES.put("id.co.bri.brimo", "BRImo");
    SOURCES.put("src.com.bni", "BNI Mobile");
    SOURCES.put("com.gojek.gopay", "GoPay");
    SOURCES.put("ovo.id", "OVO");
    SOURCES.put("id.dana", "DANA");
    SOURCES.put("com.shopee.id", "ShopeePay");
  }

  public static SharedPreferences get(Context context) {
    return context.getSharedPreferences("capture", Context.MODE_PRIVATE);
  }

  /** The account that setSource stored for the package, or null. */
  public static String accountFor(Context context, String pkg) {
    return get(context).getString("source:" + pkg, null);
  }
}
