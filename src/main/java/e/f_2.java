/*
 * A Runnable whose work, on API 33 and later, happens only while the
 * AppLocalesMetadataHolderService component is not enabled. It finds the current locales and, if
 * they are empty, writes the tags from u_2.b(context) to the system locale service. Enabling the
 * component at the end makes later runs skip the block. g_2.q is set to true on every run at any
 * API level.
 */
package e;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public final class f_2 implements Runnable {

  public final Context a;

  // Applies the stored locales when none are set yet, then enables the metadata holder component.
  @Override
  public final void run() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      Context context = this.a;
      ComponentName componentName = new ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService");
      if (context.getPackageManager().getComponentEnabledSetting(componentName) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
        l0.g_2 locales;
        if (l0.a_2.a()) {
          // Walks the weak references in g_2.r and skips cleared entries and entries whose f() is
          // null. It uses the locale service of the first usable context, and with none it falls
          // back to l0.g_2.b.
          Iterator<WeakReference<g_2>> iterator = g_2.r.iterator();
          Object localeManager = null;
          while (iterator.hasNext()) {
            g_2 entry = iterator.next().get();
            if (entry == null) {
              continue;
            }
            Context entryContext = entry.f();
            if (entryContext == null) {
              continue;
            }
            localeManager = entryContext.getSystemService("locale");
            break;
          }
          if (localeManager != null) {
            LocaleList localeList = g_2.b_2.a(localeManager);
            locales = new l0.g_2(new l0.i_2(localeList));
          } else {
            locales = l0.g_2.b;
          }
        } else {
          // In this branch the static g_2.c is used, and l0.g_2.b replaces it when it is null.
          locales = g_2.c;
          if (locales == null) {
            locales = l0.g_2.b;
          }
        }

        if (locales.a.isEmpty()) {
          String tags = u_2.b(context);
          Object localeManager = context.getSystemService("locale");
          if (localeManager != null) {
            g_2.b_2.b(localeManager, g_2.a_2.a(tags));
          }
        }

        // DONT_KILL_APP keeps the process running while the component state changes.
        context.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
      }
    }

    g_2.q = true;
  }

  public f_2(Context context) {
    this.a = context;
  }
}
