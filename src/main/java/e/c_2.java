package e;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public final class c_2 implements OnContextAvailableListener {

  public final AppCompatActivity a;

  @Override
  public final void onContextAvailable(Context context) {
    // The order is fixed: the view factory, then the state saved under "androidx:appcompat" is
    // taken from the registry, then the delegate is created with it.
    AppCompatActivity owner = this.a;
    AppCompatDelegate target = owner.getDelegate();
    target.installViewFactory();
    Bundle state = owner.getSavedStateRegistry().consumeRestoredStateForKey("androidx:appcompat");
    target.onCreate(state);
  }

  public c_2(AppCompatActivity owner) {
    a = owner;
  }
}
