/*
 * Checks how UmengRegChannel turns the app's installer package into a channel id. A known
 * installer maps to its id, an unknown one comes back unchanged, and a missing or blank one falls
 * back to a bucket picked from the device manufacturer. Installers are planted on the shadow
 * package manager either as install-source info or through the older installer-name setter, so
 * both lookup paths run.
 */
package com.umeng.umeng_common_sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public final class UmengRegChannelTest {
  private final Application app = RuntimeEnvironment.getApplication();

  private void installedBy(String installer) {
    // Only the installing package is set; a null or whitespace value here leaves no usable
    // installer, sending resolution on to the maker check.
    shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, installer);
  }

  @Test
  public void mappedInstallerGivesItsChannelId() {
    installedBy("com.heytap.market");
    assertEquals("oppo", UmengRegChannel.resolve(app));
    // For a mapped installer, resolveInstallChannel agrees with resolve.
    assertEquals("oppo", UmengRegChannel.resolveInstallChannel(app));
  }

  @Test
  public void unknownInstallerComesBackAsItIs() {
    installedBy("com.example.store");
    assertEquals("com.example.store", UmengRegChannel.resolve(app));
  }

  @Test
  public void legacyInstallerIsReadWhenInstallSourceLookupThrows() {
    // With no InstallSourceInfo set, the lookup throws NameNotFoundException.
    app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
    // The installer name read on this fallback path still maps to its id rather than coming back
    // raw.
    assertEquals("google-play", UmengRegChannel.resolve(app));
  }

  @Test
  public void missingOrBlankInstallerFallsToMakerBucket() {
    installedBy(null);
    ShadowBuild.setManufacturer("Redmi");
    assertEquals("xiaomi", UmengRegChannel.resolve(app));

    // A space and tab count as blank, the same as null.
    installedBy(" \t");
    ShadowBuild.setManufacturer("OnePlus");
    assertEquals("oppo", UmengRegChannel.resolve(app));
    // Makers are grouped, so the first two map to bucket ids unlike their own names, while this
    // one comes back as its own name in lowercase.
    ShadowBuild.setManufacturer("Google");
    assertEquals("google", UmengRegChannel.resolve(app));
  }
}
