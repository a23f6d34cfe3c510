/*
 * The app's start as its host runs it, for the README's start command: the backend replacement up, then
 * LoadingActivity launched under Robolectric until MainActivity2 shows the home screen, whose texts are printed.
 * Its name keeps it out of the test run; `mvn test -Dtest=StartApp` runs it.
 */
package stubserver;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elrinex.Flow;
import com.elrinex.school.MainActivity2;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		final MainActivity2 main = Flow.start();
		final View screen = main.getWindow().getDecorView();
		Flow.waitUntil("the home articles", new Callable<Boolean>() {
			public Boolean call() {
				return shownList(screen) != null;
			}
		});
		System.out.println("=== " + main.getClass().getSimpleName() + " shows:\n" + Flow.texts(screen));
		ListView list = shownList(screen);
		System.out.println("=== first articles:\n" + Flow.texts(list));
	}

	static ListView shownList(View v) {
		if (v instanceof ListView && v.isShown() && ((ListView) v).getCount() > ((ListView) v).getHeaderViewsCount()
				+ ((ListView) v).getFooterViewsCount()) {
			return (ListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = shownList(((ViewGroup) v).getChildAt(i));
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}
}
