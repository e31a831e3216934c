/*
 * Launches the launcher activity found through the package manager, waits for its main looper to
 * drain, then walks and draws its decor view. The activity class is loaded by the name the
 * manifest gives, so the launcher entry can change without editing this class. The decor view's
 * laid-out size sets the bitmap size, and native graphics mode makes draw fill real pixels.
 */
package mobi.mivino.vega;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command's host: Robolectric stands in for the device. It launches the manifest's
 * launcher activity, prints the texts its screen shows and writes a PNG of it to
 * target/vega-start.png. Not a test: the test command does not match its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VegaStart {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first launcher activity of the package; with none declared, get(0) throws
		// IndexOutOfBoundsException.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		// setup runs the activity through create, start and resume; the class found by name needs
		// an unchecked cast, hence the suppressed warning.
		Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(launcher.activityInfo.name), main).setup().get();
		// Posted tasks run here, so the texts and the drawing show the settled screen.
		ShadowLooper.idleMainLooper();

		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getTitle());
		print(root);
		// A decor view that was never laid out has a width or height of 0, and createBitmap then
		// throws.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/vega-start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== target/vega-start.png");
	}

	/**
	 * Walks the view tree depth first, printing every non-empty TextView text, buttons included; a
	 * view that is not VISIBLE is skipped together with all its children.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
