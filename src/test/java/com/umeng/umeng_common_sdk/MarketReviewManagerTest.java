/*
 * Drives MarketReviewManager.open under Robolectric and reads back the intent it launched. Each
 * test first sets the device manufacturer through ShadowBuild. It then makes certain intents
 * resolvable, or installs market packages at chosen version codes, on the shadow package manager
 * of the one shared application. Assertions check the launched URI, action, target package and
 * NEW_TASK flag. They also check that a call falls back, or starts nothing, when nothing resolves.
 */
package com.umeng.umeng_common_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public final class MarketReviewManagerTest {
  /**
   * Every helper goes through this one application, so launches started from it are read back
   * through shadowOf(app).
   */
  private final Application app = RuntimeEnvironment.getApplication();
  private final String pkg = app.getPackageName();

  /**
   * Every resolvable intent in these tests maps to this same dummy activity; only the fact that a
   * match exists matters.
   */
  private static ResolveInfo handler() {
    final ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "market.handler";
    info.activityInfo.name = "market.handler.Review";
    return info;
  }

  /** Registers a handler for the VIEW + BROWSABLE intent that the context launch resolves. */
  private void handles(String uri) {
    // The registered intent carries BROWSABLE to match the intent that the launch from a context
    // builds; without that category the lookup would not find this entry.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE),
        handler());
  }

  private void installMarket(String packageName, long versionCode) {
    final PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.setLongVersionCode(versionCode);
    // Installing again under the same package name replaces the earlier entry, which is how the
    // tests lower a market's version between calls.
    shadowOf(app.getPackageManager()).installPackage(info);
  }

  private Intent nextStarted() {
    // Each call removes the launch it returns, so a later call returns null once nothing more was
    // started.
    return shadowOf(app).getNextStartedActivity();
  }

  private static boolean newTask(Intent intent) {
    // A launch from a plain Context needs FLAG_ACTIVITY_NEW_TASK and one from an Activity does
    // not, so this flag tells the two launch paths apart.
    return (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0;
  }

  @Test
  public void unlistedMakerOpensMarketDetailsOrNothing() {
    ShadowBuild.setManufacturer("Google");
    // With no handler registered the details URI does not resolve, so nothing starts; a null
    // context is likewise accepted without throwing.
    MarketReviewManager.open(app, null);
    assertNull(nextStarted());

    MarketReviewManager.open(null, null);
    assertNull(nextStarted());

    // Once the details URI resolves it becomes the launch, sent from the application context and
    // so carrying NEW_TASK.
    handles("market://details?id=" + pkg);
    MarketReviewManager.open(app, null);
    final Intent started = nextStarted();
    assertEquals(Uri.parse("market://details?id=" + pkg), started.getData());
    assertTrue(newTask(started));
  }

  @Test
  public void honorGetsCommentUriFromItsMarketVersion() {
    ShadowBuild.setManufacturer("HONOR");
    // Both URIs resolve here, so the choice between them depends only on the installed market
    // version.
    handles("market://comment?id=" + pkg);
    handles("market://details?id=" + pkg);

    // Version 160036301 gives the comment URI while 160036300 gives details, so the threshold is
    // met at 160036301 and missed one below it.
    installMarket("com.hihonor.appmarket", 160036301);
    MarketReviewManager.open(app, null);
    assertEquals(Uri.parse("market://comment?id=" + pkg), nextStarted().getData());

    installMarket("com.hihonor.appmarket", 160036300);
    MarketReviewManager.open(app, null);
    assertEquals(Uri.parse("market://details?id=" + pkg), nextStarted().getData());
  }

  @Test
  public void huaweiOpensAppDetailPinnedToAppMarket() {
    ShadowBuild.setManufacturer("HUAWEI");
    // The handler matches only the action pinned to the market package, so the launch must set
    // both and pass the caller's package in APP_PACKAGENAME.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(
        new Intent("com.huawei.appmarket.intent.action.AppDetail")
            .setPackage("com.huawei.appmarket"),
        handler());
    MarketReviewManager.open(app, null);
    final Intent started = nextStarted();
    assertEquals("com.huawei.appmarket.intent.action.AppDetail", started.getAction());
    assertEquals("com.huawei.appmarket", started.getPackage());
    assertEquals(pkg, started.getStringExtra("APP_PACKAGENAME"));
  }

  @Test
  public void oppoWithActivityOpensNativeCommentPageForResult() {
    ShadowBuild.setManufacturer("OPPO");
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final Uri comment = Uri.parse("oaps://mk/developer/comment?pkg=" + pkg);

    // Passing the activity as the second argument makes this maker's launch go through
    // startActivityForResult, read from the activity's shadow rather than the application's.
    installMarket("com.heytap.market", 84000);
    MarketReviewManager.open(activity, activity);
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(comment, started.intent.getData());
    assertEquals("com.heytap.market", started.intent.getPackage());

    // Below the minimum, HeyTap gives way to the OPPO market.
    installMarket("com.heytap.market", 83999);
    // With one market at 83999 and the other at 84000, the launch targets the second package, so
    // 84000 meets the minimum and 83999 misses it.
    installMarket("com.oppo.market", 84000);
    MarketReviewManager.open(activity, activity);
    started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(comment, started.intent.getData());
    assertEquals("com.oppo.market", started.intent.getPackage());
  }

  @Test
  public void xiaomiLaunchesFromActivityThenFallsBackToContext() {
    ShadowBuild.setManufacturer("Xiaomi");
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    // Without activity checking the launch is recorded even though nothing resolves, so the
    // maker's own comments URI starts from the activity with no NEW_TASK.
    MarketReviewManager.open(activity, activity);
    Intent started = nextStarted();
    assertEquals(Uri.parse("mimarket://comments?id=" + pkg), started.getData());
    assertFalse(newTask(started));

    // Unresolved Activity launches now throw ActivityNotFoundException; only the BROWSABLE
    // market fallback resolves.
    shadowOf(app).checkActivities(true);
    handles("market://details?id=" + pkg);
    MarketReviewManager.open(activity, activity);
    started = nextStarted();
    assertEquals(Uri.parse("market://details?id=" + pkg), started.getData());
    assertTrue(newTask(started));
    // Only one launch is queued, so the rejected first attempt left no record behind.
    assertNull(nextStarted());
  }
}
