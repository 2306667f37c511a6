package com.umeng.umeng_common_sdk;

import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Resolves the install channel string.
 *
 * <ul>
 *   <li>Known installer package name: the mapped channel id.</li>
 *   <li>Unknown installer package name: the raw installer package name.</li>
 *   <li>No installer: an OEM bucket derived from {@link Build#MANUFACTURER}.</li>
 * </ul>
 */
public final class UmengRegChannel {

  private UmengRegChannel() {
    // Not instantiable.
  }

  /**
   * Installer package name -> channel id.
   */
  private static final Map<String, String> CHANNEL_MAP;
  static {
    // Some ids are shared, such as both OPPO and HeyTap mapping to "oppo" and both system
    // installers mapping to "installer", so an id need not identify a single installer.
    final HashMap<String, String> m = new HashMap<>();
    // Huawei
    m.put("com.huawei.appmarket", "huawei");
    m.put("com.huawei.gamecenter", "huawei-game");
    // Xiaomi
    m.put("com.xiaomi.market", "xiaomi");
    m.put("com.xiaomi.gamecenter", "xiaomi-game");
    // vivo
    m.put("com.vivo.appstore", "vivo-gl");
    m.put("com.vivo.gamecenter", "vivo-game");
    m.put("com.bbk.appstore", "vivo");
    // OPPO / HeyTap
    m.put("com.oppo.market", "oppo");
    m.put("com.heytap.market", "oppo");
    m.put("com.oppo.gamecenter", "oppo-game");
    // Honor
    m.put("com.hihonor.appmarket", "honor");
    m.put("com.hihonor.gamecenter", "honor-game");
    // Meizu
    m.put("com.meizu.mstore", "meizu");
    m.put("com.meizu.gamecenter", "meizu-game");
    // Samsung
    m.put("com.sec.android.app.samsungapps", "samsung");
    m.put("com.samsung.android.game.gamezone", "samsung");
    // Third-party stores
    m.put("com.tencent.android.qqdownloader", "yingyongbao");
    m.put("com.qihoo.appstore", "360");
    m.put("com.wandoujia.phoenix2", "wandoujia");
    m.put("com.baidu.appsearch", "baidu");
    m.put("com.taobao.appcenter", "ali");
    m.put("com.dragon.android.pandaspace", "91");
    m.put("com.coolapk.market", "coolapk");
    m.put("com.zhuoyi.appstore.lite", "zhuoyi");
    m.put("com.android.vending", "google-play");                         // Google Play
    m.put("com.apkpure.aegon", "apkpure");
    m.put("com.taptap", "taptap-gl");
    m.put("com.amazon.venezia", "amazon");
    m.put("com.aptoide.pt", "aptoide");
    // System package installers
    m.put("com.android.packageinstaller", "installer");
    m.put("com.google.android.packageinstaller", "installer");
    CHANNEL_MAP = Collections.unmodifiableMap(m);
  }

  private static String readInstallerPackageName(final Context ctx) {
    final String self = ctx.getPackageName();
    final PackageManager pm = ctx.getPackageManager();
    // On API 30+, InstallSourceInfo is used. A non-null info with no installing package returns
    // null directly, without the legacy lookup.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      try {
        final InstallSourceInfo info = pm.getInstallSourceInfo(self);
        if (info != null) {
          return info.getInstallingPackageName();
        }
      } catch (Exception ignore) {
        // fall back to the legacy installer lookup
      }
    }
    try {
      return pm.getInstallerPackageName(self);
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Returns the channel id for the installer package, the installer package name itself
   * when it is not mapped, or the OEM fallback when no installer is known.
   */
  public static String resolve(final Context ctx) {
    final String installer = readInstallerPackageName(ctx);
    // HashMap.get returns null for a null key, so the lookup can come before the blank check.
    final String mapped = CHANNEL_MAP.get(installer);
    // A null, empty or whitespace-only installer falls to the OEM bucket. A non-blank unmapped
    // name such as "com.example.store" is returned unchanged.
    if (isNotBlank(installer)) {
      return mapped != null ? mapped : installer;
    }
    return oemFallbackChannel();
  }

  /** True when the string contains at least one non-whitespace code point. */
  private static boolean isNotBlank(final String s) {
    if (s == null) {
      return false;
    }
    final int length = s.length();
    int codePoint;
    // Steps by code point so supplementary characters are tested whole. Character.isWhitespace is
    // false for U+00A0, so a string of only non-breaking spaces counts as not blank.
    for (int i = 0; i < length; i += Character.charCount(codePoint)) {
      codePoint = s.codePointAt(i);
      if (!Character.isWhitespace(codePoint)) {
        return true;
      }
    }
    return false;
  }

  /**
   * OEM bucket from {@link Build#MANUFACTURER}; unknown manufacturers are returned lowercased.
   */
  private static String oemFallbackChannel() {
    final String candidate = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
    // The first match wins, e.g. "HONOR" gives "honor".
    if (candidate.contains("xiaomi") || candidate.contains("redmi")) return "xiaomi";
    if (candidate.contains("huawei")) return "huawei";
    if (candidate.contains("honor")) return "honor";
    if (candidate.contains("vivo") || candidate.contains("iqoo")) return "vivo";
    if (candidate.contains("oppo") || candidate.contains("realme") || candidate.contains("oneplus")) return "oppo";
    if (candidate.contains("meizu")) return "meizu";
    if (candidate.contains("samsung")) return "samsung";
    // An unlisted manufacturer such as "Google" yields "google", so the set of buckets is
    // open-ended.
    return candidate;
  }

  /** Same as {@link #resolve(Context)}. */
  public static String resolveInstallChannel(Context ctx) {
    return resolve(ctx);
  }
}
