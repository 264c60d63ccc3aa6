package e;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.savedstate.SavedStateRegistry;

public final class b_2 implements SavedStateRegistry.SavedStateProvider {

  public final AppCompatActivity a;

  @Override
  public final Bundle saveState() {
    // Always returns an empty Bundle. The delegate is fetched but not used.
    final Bundle outState = new Bundle();
    a.getDelegate();
    return outState;
  }

  public b_2(AppCompatActivity owner) {
    a = owner;
  }
}
