// Stand-in for androidx.appcompat.app.AppCompatActivity (AndroidX is not served by Maven Central):
// an android.app.Activity that also offers registerForActivityResult, the support action bar with
// its Up button, the lifecycle and view model store that LiveData and ViewModelProvider use, and
// AppCompatDelegate's night mode applied to its configuration (recreated when that mode changes).
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.util.SparseArray;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

/**
 * Feeds the platform activity callbacks into its lifecycle registry, sends results of the
 * launchers it registers back by request code, and applies the app-wide night mode to its
 * configuration.
 */
public class AppCompatActivity extends Activity implements LifecycleOwner, ViewModelStoreOwner
{
	private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
	private final ViewModelStore viewModelStore = new ViewModelStore();

	/** Request codes of registered launchers start here, above the codes the app uses itself. */
	private static final int FIRST_REQUEST = 0xA000;

	private final SparseArray<Registration<?>> registrations = new SparseArray<>();

	private static final class Registration<O>
	{
		final ActivityResultContract<?, O> contract;
		final ActivityResultCallback<O> callback;

		Registration(ActivityResultContract<?, O> contract, ActivityResultCallback<O> callback)
		{
			this.contract = contract;
			this.callback = callback;
		}

		void dispatch(int resultCode, Intent data)
		{
			callback.onActivityResult(contract.parseResult(resultCode, data));
		}
	}

	/**
	 * Unlike AndroidX, which throws IllegalStateException when a launcher is registered once the
	 * activity is started, this stub registers at any time.
	 */
	public <I, O> ActivityResultLauncher<I> registerForActivityResult(
			final ActivityResultContract<I, O> contract, final ActivityResultCallback<O> callback)
	{
		final int requestCode = FIRST_REQUEST + registrations.size();
		registrations.put(requestCode, new Registration<>(contract, callback));
		return new ActivityResultLauncher<I>()
		{
			@Override
			public void launch(I input)
			{
				startActivityForResult(contract.createIntent(AppCompatActivity.this, input), requestCode);
			}
		};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		final Registration<?> registration = registrations.get(requestCode);
		if (registration != null) registration.dispatch(resultCode, data);
		else super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Lifecycle getLifecycle()
	{
		return lifecycle;
	}

	@Override
	public ViewModelStore getViewModelStore()
	{
		return viewModelStore;
	}

	/** The window's action bar, or null when the theme has none. */
	public ActionBar getSupportActionBar()
	{
		final android.app.ActionBar bar = getActionBar();
		return bar == null ? null : new ActionBar(bar);
	}

	public boolean supportRequestWindowFeature(int featureId)
	{
		return requestWindowFeature(featureId);
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		final int mode = AppCompatDelegate.getDefaultNightMode();
		if (mode == AppCompatDelegate.MODE_NIGHT_YES || mode == AppCompatDelegate.MODE_NIGHT_NO)
		{
			final Configuration night = new Configuration();
			night.uiMode = (base.getResources().getConfiguration().uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
					| (mode == AppCompatDelegate.MODE_NIGHT_YES ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
			applyOverrideConfiguration(night);
		}
	}

	/** Called by the action bar's Up button; false when nothing handled it. */
	public boolean onSupportNavigateUp()
	{
		return false;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		if (super.onMenuItemSelected(featureId, item)) return true;
		final android.app.ActionBar bar = getActionBar();
		return item.getItemId() == android.R.id.home && bar != null
				&& (bar.getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0
				&& onSupportNavigateUp();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppCompatDelegate.addActiveActivity(this);
		lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
	}

	@Override
	protected void onPause()
	{
		lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
		AppCompatDelegate.removeActiveActivity(this);
		if (!isChangingConfigurations()) viewModelStore.clear();
		super.onDestroy();
	}
}
