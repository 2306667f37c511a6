/*
 * Sends the user to an app-market page for this app, preferring a comment or review screen where
 * the device supports one. open swaps in the application context and hands off to
 * openWithVendorSchemes, which matches the lowercased manufacturer string to choose an explicit
 * market intent, a native comment page started from the Activity, or a list of candidate URIs.
 * That list always ends with the generic market details URI. Candidates are tried in order until
 * one launch succeeds, and the helpers report success as a boolean and log failures instead of
 * throwing them to the caller.
 */
package com.umeng.umeng_common_sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Opens Android app-market comment flows when possible; falls back to
 * {@code market://details}.
 */
public final class MarketReviewManager {
  private MarketReviewManager() {}

  private static final String TAG = "JFAppRating";

  /** oaps 评论页需市场 versionCode ≥ 84000。 */
  private static final int OPPO_MARKET_MIN_COMMENT_VERSION = 84000;
  private static final String PKG_HEYTAP_MARKET = "com.heytap.market";
  private static final String PKG_OPPO_MARKET = "com.oppo.market";

  /**
   * Returns 0 when the package is absent, so the version threshold in openWithVendorSchemes fails
   * and the plain details URI is used instead.
   */
  private static long getHonorAppMarketVersion(Context context) {
    try {
      final PackageInfo pi = context.getPackageManager()
          .getPackageInfo("com.hihonor.appmarket", 0);
      return pi.getLongVersionCode();
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "荣耀应用市场未安装");
      return 0L;
    }
  }

  /**
   * Returns -1 when the package is missing or has no info; -1 is below
   * OPPO_MARKET_MIN_COMMENT_VERSION, so that market is skipped. Uses the long version code on P
   * and later and the int field below P.
   */
  private static long getVersionCode(Context ctx, String pkgName) {
    try {
      final PackageManager pm = ctx.getPackageManager();
      final PackageInfo pInfo = pm.getPackageInfo(pkgName, PackageManager.GET_META_DATA);
      if (pInfo != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          return pInfo.getLongVersionCode();
        }
        return pInfo.versionCode;
      }
    } catch (PackageManager.NameNotFoundException ignored) {
    }
    return -1;
  }

  /** Tries vendor deep links, then falls back to the generic market details page. Pass the current
   * top Activity when available. */
  public static void open(Context context, Activity topActivity) {
    // A null context launches nothing and returns after a warning.
    if (context == null) {
      Log.w(TAG, "open skipped: context is null");
      return;
    }
    // Launches from this non-Activity context need FLAG_ACTIVITY_NEW_TASK, which the Huawei and
    // URI helpers add.
    final Context ctx = context.getApplicationContext();
    // OPPO/Realme/OnePlus: try native comment page only when an Activity is available.
    openWithVendorSchemes(ctx, topActivity);
  }

  private static void openWithVendorSchemes(Context ctx, Activity topActivity) {
    // A null manufacturer becomes an empty string, so no branch matches and only the generic URI
    // is tried. Locale.ROOT keeps the lowercasing independent of the device locale.
    final String manu = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
    final String pkg = ctx.getPackageName();
    final PackageManager pm = ctx.getPackageManager();

    // Huawei: explicit AppMarket AppDetail intent first.
    if (manu.contains("huawei")) {
      // If the explicit intent cannot be resolved or started, control falls through to the
      // candidate list, where this branch adds the appmarket URI.
      if (tryOpenHuaweiAppDetail(ctx, pm, pkg)) return;
    }

    // OPPO/Realme/OnePlus: native comment page first.
    if (manu.contains("oppo") || manu.contains("realme") || manu.contains("oneplus")) {
      // Without an Activity this step is skipped, and the oaps URI is later tried through
      // tryOpenUri.
      if (topActivity != null && tryJumpOppoCommentPage(topActivity, pkg)) {
        return;
      }
    }

    // Vendor URI first, generic market URI last.
    final ArrayList<String> candidates = new ArrayList<>();
    // Xiaomi and vivo also try launching from the Activity before the context launch.
    boolean useExternalApplication = false;
    if (manu.contains("huawei")) {
      candidates.add("appmarket://details?id=" + pkg);
    } else if (manu.contains("honor")) {
      // A missing market reports 0, so it falls below this threshold and gets the details URI.
      if (getHonorAppMarketVersion(ctx) >= 160036301) {
        candidates.add("market://comment?id=" + pkg);
      } else {
        candidates.add("market://details?id=" + pkg);
      }
    } else if (manu.contains("xiaomi") || manu.contains("redmi")) {
      candidates.add("mimarket://comments?id=" + pkg);
      // With this flag, each candidate is first started from topActivity without a resolve check,
      // then retried through tryOpenUri if that fails.
      useExternalApplication = true;
    } else if (manu.contains("oppo") || manu.contains("realme") || manu.contains("oneplus")) {
      // Reached when the native comment page could not be opened.
      candidates.add("oaps://mk/developer/comment?pkg=" + pkg);
    } else if (manu.contains("vivo") || manu.contains("iqoo")) {
      candidates.add("market://details?id=" + pkg + "&th_name=need_comment");
      useExternalApplication = true;
    } else if (manu.contains("samsung")) {
      candidates.add("samsungapps://ProductDetail/" + pkg);
    } else if (manu.contains("meizu")) {
      candidates.add("mstore://package?package_name=" + pkg);
    } else if (manu.contains("lenovo") || manu.contains("motorola")) {
      candidates.add("lenovomarket://details?id=" + pkg);
    }
    // Generic market URI as the last fallback.
    candidates.add("market://details?id=" + pkg);

    // The first successful launch returns. Example: a device reporting "xiaomi" with an Activity
    // tries the mimarket URI from the Activity, then via tryOpenUri, then the market details URI
    // the same two ways.
    for (String raw : candidates) {
      if (useExternalApplication && tryOpenMarketAsExternalApplication(topActivity, raw)) {
        return;
      }
      if (tryOpenUri(ctx, pm, raw)) {
        return;
      }
    }
    // Reached only after every candidate failed both launch styles.
    Log.e(
        TAG,
        "open failed: no handler for any of "
            + candidates.size()
            + " uris (last was market fallback). "
            + "Check logcat tag "
            + TAG
            + " for per-uri resolve results.");
  }

  /**
   * 与 Flutter url_launcher launchUrl 的 externalApplication 方式一致：
   * 由 Activity 直接发起 ACTION_VIEW。
   */
  private static boolean tryOpenMarketAsExternalApplication(Activity activity, String uriStr) {
    if (activity == null) {
      Log.w(TAG, "externalApplication style: no Activity (same as url_launcher launchUrl)");
      return false;
    }
    // No resolve check or NEW_TASK flag here; a missing handler surfaces as
    // ActivityNotFoundException from startActivity.
    final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
    try {
      activity.startActivity(i);
      return true;
    } catch (ActivityNotFoundException e) {
      Log.w(TAG, "externalApplication style failed: " + uriStr, e);
      return false;
    }
  }

  /** Opens OPPO AppMarket native comment editor. Returns true if startActivity was invoked. */
  private static boolean tryJumpOppoCommentPage(Activity activity, String pkg) {
    final Uri uri = Uri.parse("oaps://mk/developer/comment?pkg=" + pkg);
    // The heytap package is checked before the oppo package. Example: heytap at 83000 and oppo at
    // 85000 sends the intent to the oppo market.
    if (getVersionCode(activity, PKG_HEYTAP_MARKET) >= OPPO_MARKET_MIN_COMMENT_VERSION) {
      return startOppoMarketView(activity, uri, PKG_HEYTAP_MARKET);
    }
    if (getVersionCode(activity, PKG_OPPO_MARKET) >= OPPO_MARKET_MIN_COMMENT_VERSION) {
      return startOppoMarketView(activity, uri, PKG_OPPO_MARKET);
    }
    return false;
  }

  private static boolean startOppoMarketView(Activity activity, Uri uri, String marketPackage) {
    try {
      final Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Pinning the package keeps the oaps URI from resolving to any other app.
      intent.setPackage(marketPackage);
      intent.setData(uri);
      // The result is not used; 100 is a placeholder requestCode.
      activity.startActivityForResult(intent, 100);
      // True only means startActivityForResult returned without throwing; any exception yields
      // false so the caller moves on to the candidate list.
      return true;
    } catch (Exception e) {
      Log.w(TAG, "Oppo market comment intent failed pkg=" + marketPackage, e);
      return false;
    }
  }

  /**
   * 通过华为应用市场的 AppDetail action 打开本应用详情页。
   */
  private static boolean tryOpenHuaweiAppDetail(Context ctx, PackageManager pm, String pkg) {
    try {
      final Intent intent = new Intent("com.huawei.appmarket.intent.action.AppDetail");
      intent.setPackage("com.huawei.appmarket");
      intent.putExtra("APP_PACKAGENAME", pkg);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // The explicit action is started only if some activity in that package resolves it;
      // otherwise false is returned without launching.
      if (intent.resolveActivity(pm) != null) {
        ctx.startActivity(intent);
        return true;
      }
    } catch (ActivityNotFoundException e) {
      Log.w(TAG, "Huawei AppMarket startActivity failed", e);
    } catch (Exception e) {
      Log.w(TAG, "Huawei AppMarket explicit intent failed", e);
    }
    return false;
  }

  /**
   * 以 ACTION_VIEW + BROWSABLE 打开 uri，仅在能解析到处理者时启动。
   */
  private static boolean tryOpenUri(Context ctx, PackageManager pm, String uriStr) {
    try {
      final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // BROWSABLE restricts resolution to activities that accept links from outside their app.
      intent.addCategory(Intent.CATEGORY_BROWSABLE);
      // A URI with no resolving activity returns false without launching, letting the loop try the
      // next candidate.
      if (intent.resolveActivity(pm) != null) {
        try {
          ctx.startActivity(intent);
          return true;
        } catch (ActivityNotFoundException e) {
          Log.w(TAG, "startActivity ActivityNotFoundException for uri=" + uriStr, e);
          return false;
        }
      }
      return false;
    } catch (Exception e) {
      Log.w(TAG, "intent build/start failed uri=" + uriStr, e);
      return false;
    }
  }
}
